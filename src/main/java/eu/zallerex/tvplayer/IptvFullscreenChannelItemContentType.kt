package eu.zallerex.tvplayer

/**
 * Content type of each channel list item; every item has the default null type.
 */
class IptvFullscreenChannelItemContentType(private val items: List<IptvChannel>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though null is returned.
        items[index]
        return null
    }
}
