/*
 * Builds each index's key by passing the index and its entry to key.
 */
package eu.zallerex.tvplayer

private class ItemKeyLambda(
    private val key: (Int, InstalledAppEntry) -> Any,
    private val items: List<InstalledAppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
