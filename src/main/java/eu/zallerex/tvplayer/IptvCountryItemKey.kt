/*
 * Builds a lazy-list item key from the index and the item at it.
 */
package eu.zallerex.tvplayer

private class IptvCountryItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any =
        key(index, items[index])
}
