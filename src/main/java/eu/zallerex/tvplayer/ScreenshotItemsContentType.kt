/*
 * Index-based content-type lookup for the screenshot list. It reads the string at the index and
 * passes it to the given content-type function.
 */
package eu.zallerex.tvplayer

private class ScreenshotItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
