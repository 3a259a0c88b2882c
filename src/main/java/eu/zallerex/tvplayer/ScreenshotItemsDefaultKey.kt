/*
 * Key function for screenshot items that returns null for any item, so no key is given.
 */
package eu.zallerex.tvplayer

private object ScreenshotItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
