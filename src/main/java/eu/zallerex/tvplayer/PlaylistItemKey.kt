/*
 * Turns a list index into a lazy list key by passing the index and its playlist to key.
 */
package eu.zallerex.tvplayer

private class PlaylistItemKey(
    private val key: (Int, LocalIptvPlaylist) -> Any,
    private val items: List<LocalIptvPlaylist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
