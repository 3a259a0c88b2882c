/*
 * Zero-argument action that opens a related article by passing the related item's id to the
 * callback.
 */
package eu.zallerex.tvplayer

private class RelatedItemOpenAction(
    private val onOpenRelatedArticle: (Int) -> Unit,
    private val relatedItem: MediathekRelatedItem
) : () -> Unit {
    override fun invoke() {
        onOpenRelatedArticle(relatedItem.id)
    }
}
