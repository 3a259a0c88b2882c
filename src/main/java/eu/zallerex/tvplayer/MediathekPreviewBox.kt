/*
 * Wraps the home screen's Mediathek preview as a composable function that takes a Modifier, so it
 * can be handed around as a slot. Invoking it passes the held items, loading flag and focus
 * requesters to HomeMediathekPreviewBox and routes that box's callbacks into shared MutableState.
 * Those callbacks record the last focused item in lastHomeFocusTarget and lastMediathekItemId. An
 * item-focus event moves focus to a recent IPTV channel or opens the drawer.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MediathekPreviewBox(
    private val mediathekBringIntoViewRequester: BringIntoViewRequester,
    private val homeMediathekItems: List<MediathekItem>,
    private val mediathekItemsLoading: Boolean,
    private val mediathekSectionTitles: Map<Int, String>,
    private val mediathekItemFocusRequesters: MutableMap<Int, FocusRequester>,
    private val onMediathekArticleClick: (id: Int, section: Int) -> Unit,
    private val homeRemoteFocusVisible: MutableState<Boolean>,
    private val recentIptvItems: List<HomeRecentIptvItem>,
    private val onOpenDrawer: () -> Unit,
    private val recentFocusRequesters: Map<String, FocusRequester>,
    private val mediathekFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val lastHomeFocusTarget: MutableState<HomeFocusTarget>,
    private val lastMediathekItemId: MutableState<Int>,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(boxModifier: Modifier) {
        // The modifier gains the shared bring-into-view requester. Moving left does nothing. The
        // move-right lambda is remembered across recompositions and asks mediathekFocusRequester
        // for focus.
        HomeMediathekPreviewBox(
            modifier = boxModifier.bringIntoViewRequester(mediathekBringIntoViewRequester),
            items = homeMediathekItems,
            loading = mediathekItemsLoading,
            remoteFocusVisible = homeRemoteFocusVisible.value,
            sectionTitles = mediathekSectionTitles,
            itemFocusRequesters = mediathekItemFocusRequesters,
            onItemClick = { item -> onMediathekArticleClick(item.id, item.section) },
            onItemFocused = { pos ->
                val entry = recentIptvItems.getOrNull(pos) ?: recentIptvItems.lastOrNull()
                val channelId = entry?.channel?.channelId
                val requester = channelId?.let(recentFocusRequesters::get)
                if (requester == null || !requestFocusSafely(requester)) {
                    // This runs when there is no recent entry, channel id or registered requester,
                    // or when the request fails. Position 5 with three recent items uses the third
                    // item, and an empty list opens the drawer.
                    onOpenDrawer()
                }
            },
            onMoveRight = remember {
                { requestFocusSafely(mediathekFocusRequester) }
            },
            onMoveLeft = {},
            onDpadFocused = { itemId ->
                val restoredIptvFocus = lastHomeFocusTarget.value != HomeFocusTarget.MEDIATHEK_ITEM
                lastHomeFocusTarget.value = HomeFocusTarget.MEDIATHEK_ITEM
                lastMediathekItemId.value = itemId
                // Scroll the box into view only when focus enters it from another target.
                if (restoredIptvFocus && homeRemoteFocusVisible.value) {
                    // restoredIptvFocus is false when moving between items, so no scroll starts
                    // then. bringIntoView suspends, so it runs in scope.
                    scope.launch {
                        mediathekBringIntoViewRequester.bringIntoView()
                    }
                }
            },
        )
    }
}
