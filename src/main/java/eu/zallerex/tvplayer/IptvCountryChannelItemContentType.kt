/*
 * Gives every in-range index a null content type; an out-of-range index throws.
 */
package eu.zallerex.tvplayer

private class IptvCountryChannelItemContentType(
    private val items: List<IptvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
