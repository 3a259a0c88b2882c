package eu.zallerex.tvplayer

// Builds the lazy list item key from the index and the item at that index
internal class ProgrammeItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws here, before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
