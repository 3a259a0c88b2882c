/*
 * Builds the key for each index from that index and its item.
 */
package eu.zallerex.tvplayer

class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<*>) :
    Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(index, items[index])
}
