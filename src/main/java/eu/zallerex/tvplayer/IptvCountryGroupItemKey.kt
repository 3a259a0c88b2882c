/*
 * Turns an index-and-channel key function into an index-only key lookup over items.
 */
package eu.zallerex.tvplayer

private class IptvCountryGroupItemKey(
    private val key: (index: Int, item: IptvChannel) -> Any,
    private val items: List<IptvChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
