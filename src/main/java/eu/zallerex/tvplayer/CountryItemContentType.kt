package eu.zallerex.tvplayer

internal class CountryItemContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    // Items share no content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside items, like the key lookup.
        items[index]
        return null
    }
}
