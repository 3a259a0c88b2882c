/*
 * Moves focus from one related item to the item after it in the article's related list. The target
 * requester is found by the next item's id through relatedRequester and the shared map. The result
 * is true when the focus request ran without throwing.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class RelatedNextFocusRequest(
    private val article: MediathekPostDetail,
    private val relatedIndex: Int,
    private val scope: LazyItemScope,
    private val relatedFocusRequesters: SnapshotStateMap<Int, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // getOrNull returns null past the end, so the last item (index 4 of five) has no next item
        // and the call returns false.
        val nextRelated = article.relates.getOrNull(relatedIndex + 1)
        if (nextRelated != null) {
            // runCatching catches an exception from requestFocus and reports it as false.
            return runCatching { relatedRequester(relatedFocusRequesters, nextRelated.id).requestFocus() }.isSuccess
        }
        return false
    }
}
