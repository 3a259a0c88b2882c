/*
 * Gives every index a null content type; an out-of-range index throws.
 */
package eu.zallerex.tvplayer

private class ItemContentTypeLambda(
    private val items: List<InstalledAppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
