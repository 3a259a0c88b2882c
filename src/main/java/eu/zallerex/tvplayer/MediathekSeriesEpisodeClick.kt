/*
 * Binds a playlist index into a no-argument callback that passes that index to onEpisodeClick when
 * invoked.
 */
package eu.zallerex.tvplayer

private class MediathekSeriesEpisodeClick(
    private val onEpisodeClick: (Int) -> Unit,
    private val playlistIndex: Int,
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(playlistIndex)
    }
}
