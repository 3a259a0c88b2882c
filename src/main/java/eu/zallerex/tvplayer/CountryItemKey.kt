/*
 * Turns a key function of index and item into the index-only key lambda used for country rows.
 */
package eu.zallerex.tvplayer

internal class CountryItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
