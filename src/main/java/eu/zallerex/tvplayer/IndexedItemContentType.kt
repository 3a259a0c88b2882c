package eu.zallerex.tvplayer

/**
 * Always yields null, also for null items, whatever the index.
 */
class IndexedItemContentType(private val items: List<*>) : Function1<Int, Any?> {

    // No content type; the item is only read to check the index
    override fun invoke(index: Int) = items[index]?.let { null }
}
