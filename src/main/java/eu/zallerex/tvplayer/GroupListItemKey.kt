package eu.zallerex.tvplayer

/** Klucz wiersza listy grup: przekazuje indeks i grupe do funkcji `key`. */
class GroupListItemKey(
    private val key: (Int, IptvChannelGroupContainer) -> Any,
    private val items: List<IptvChannelGroupContainer>,
) : Function1<Int, Any> {
    /**
     * Reads items[index] before calling key, so an index outside items throws there.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
