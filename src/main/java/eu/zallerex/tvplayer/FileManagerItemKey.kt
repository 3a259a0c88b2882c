/*
 * Adapts a key function that takes an index and an entry to the index-only form, and throws for an
 * index outside items.
 */
package eu.zallerex.tvplayer

internal class FileManagerItemKey(
    private val key: (Int, FileManagerEntry) -> Any,
    private val items: List<FileManagerEntry>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(index, items[index])
}
