/*
 * Turns a key function taking an index and a trailer into one taking only the index, reading the
 * trailer from items.
 */
package eu.zallerex.tvplayer

private class TrailerPlaylistItemKey(
    private val key: (Int, YouTubeTrailerResult) -> Any,
    private val items: List<YouTubeTrailerResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
