package eu.zallerex.tvplayer

/**
 * Klucz wiersza listy kanalow: przekazuje indeks i kanal do funkcji `key`.
 */
class ChannelListItemKey(
    private val key: (Int, IptvChannel) -> Any,
    private val items: List<IptvChannel>,
) : Function1<Int, Any> {
    /**
     * Reads items[index] before calling key, so an index outside items throws there.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
