/*
 * Moves focus from one related item to the item before it in the article's related list. The
 * target requester is found by the previous item's id through relatedRequester and the shared map.
 * The result is true when the focus request ran without throwing.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class RelatedPreviousFocusRequest(
    private val article: MediathekPostDetail,
    private val relatedIndex: Int,
    private val scope: LazyItemScope,
    private val relatedFocusRequesters: SnapshotStateMap<Int, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // For the first item, index 0 becomes -1, getOrNull returns null, and the call returns
        // false.
        val previousRelated = article.relates.getOrNull(relatedIndex - 1)
        if (previousRelated != null) {
            // runCatching catches an exception from requestFocus and reports it as false.
            return runCatching { relatedRequester(relatedFocusRequesters, previousRelated.id).requestFocus() }.isSuccess
        }
        return false
    }
}
