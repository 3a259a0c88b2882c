/*
 * Adds one lazy-list row per related item, keyed by id, each drawn as a MediathekRelatedCard.
 * Every card gets the shared title line count with a setter for it, its own focus requester, and
 * callbacks that move focus to the previous or next entry of article.relates, move focus to the
 * first translation option or the back button, or open the item. The neighbour callbacks return
 * true only when a requester was found and asked for focus.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal fun LazyListScope.mediathekRelatedItemContent(
    items: List<MediathekRelatedItem>,
    article: MediathekPostDetail,
    relatedTitleLineCount: MutableIntState,
    onOpenRelatedArticle: (MediathekRelatedItem) -> Unit,
    relatedFocusRequesters: SnapshotStateMap<Int, FocusRequester>,
    tvFocusVisible: MutableState<Boolean>,
    translationOptions: List<String>,
    translationFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    backFocusRequester: FocusRequester
) {
    items(
        items = items,
        key = { it.id }
    ) { item ->
        // -1 when the item is not part of the article's related list
        val itemIndex = article.relates.indexOfFirst { it.id == item.id }
        MediathekRelatedCard(
            item,
            relatedTitleLineCount.intValue,
            { lineCount -> relatedTitleLineCount.intValue = lineCount },
            relatedRequester(relatedFocusRequesters, item.id),
            tvFocusVisible.value,
            {
                // For itemIndex 0 or -1, getOrNull gets a negative index and returns null, so the
                // callback returns false.
                val previousRequester = article.relates.getOrNull(itemIndex - 1)
                    ?.let { relatedFocusRequesters[it.id] }
                previousRequester?.requestFocus()
                previousRequester != null
            },
            {
                // The explicit -1 check is needed because -1 + 1 would otherwise select the first
                // related item.
                val nextRequester = if (itemIndex < 0) null else article.relates.getOrNull(itemIndex + 1)
                    ?.let { relatedFocusRequesters[it.id] }
                nextRequester?.requestFocus()
                nextRequester != null
            },
            {
                val translationRequester = translationOptions.firstOrNull()
                    ?.let { translationFocusRequesters[it] }
                (translationRequester ?: backFocusRequester).requestFocus()
                // Always reports handled, since one of the two requesters is always asked for
                // focus.
                true
            },
            { onOpenRelatedArticle(item) }
        )
    }
}
