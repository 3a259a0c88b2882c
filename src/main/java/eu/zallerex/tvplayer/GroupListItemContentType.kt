package eu.zallerex.tvplayer

/**
 * Typ zawartosci wiersza listy grup; zawsze `null`.
 */
class GroupListItemContentType(
    private val items: List<IptvChannelGroupContainer>,
) : Function1<Int, Any?> {
    /**
     * The item is read only to throw on an out-of-range index; every group row gets a null content
     * type.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
