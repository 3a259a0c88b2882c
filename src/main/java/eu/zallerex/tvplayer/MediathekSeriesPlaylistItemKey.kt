/*
 * Turns a key function taking an index and an item into one taking only the index, reading the
 * item from items.
 */
package eu.zallerex.tvplayer

private class MediathekSeriesPlaylistItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
