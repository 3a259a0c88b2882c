package eu.zallerex.tvplayer

/**
 * Returns null for every valid index, so no row differs by content type.
 */
internal class FileManagerItemContentType(private val items: List<FileManagerEntry>) : (Int) -> Any? {
    // No content type is used; the lookup only checks that the index exists.
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
