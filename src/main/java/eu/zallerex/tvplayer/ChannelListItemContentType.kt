package eu.zallerex.tvplayer

/**
 * Typ zawartosci wiersza listy kanalow; zawsze `null`.
 */
class ChannelListItemContentType(
    private val items: List<IptvChannel>,
) : Function1<Int, Any?> {
    /**
     * The item is read only to throw on an out-of-range index; every row gets a null content type.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
