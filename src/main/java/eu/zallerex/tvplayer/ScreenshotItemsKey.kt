/*
 * Turns a key function into an index-based one for the screenshot strings by reading the string at
 * that index.
 */
package eu.zallerex.tvplayer

private class ScreenshotItemsKey(
    private val key: (Any) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
