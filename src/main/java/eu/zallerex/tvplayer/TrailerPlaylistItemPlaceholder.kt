/*
 * Reads the item at each index, throwing if it is out of range, and returns null every time.
 */
package eu.zallerex.tvplayer

private class TrailerPlaylistItemPlaceholder(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
