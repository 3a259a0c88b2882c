package eu.zallerex.tvplayer

internal class CountryItemContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    // Items share no content type; the item is only looked up.
    // All items share the same unspecified content type
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside items, like the key lookup.
        // Throws for an out-of-range index, like the key provider.
        items[index]
        return null
    }
}
