/*
 * Turns a per-item key function into an index-based one by reading the item at that index.
 */
package eu.zallerex.tvplayer

private class ItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
