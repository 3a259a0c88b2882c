/*
 * Turns a per-item content-type function into an index-based one by looking up the item at the
 * given index.
 */
package eu.zallerex.tvplayer

private class ItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
