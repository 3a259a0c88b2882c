package eu.zallerex.tvplayer

// Programme rows have no content type; the item is still read to keep index bounds checked
internal class ProgrammeItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Every index returns null, so all rows share one content type.
        return null
    }
}
