/*
 * Binds a trailer and its grid index into a no-argument callback that passes both to onPlay.
 */
package eu.zallerex.tvplayer

private class TrailerPlayAction(
    private val onPlay: (Int, YouTubeTrailerResult) -> Unit,
    private val index: Int,
    private val trailer: YouTubeTrailerResult,
) : () -> Unit {
    override fun invoke() {
        onPlay(index, trailer)
    }
}
