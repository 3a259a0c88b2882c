/*
 * Binds HomeRecentIptvBox to the home screen's shared focus state. The constructor captures lists,
 * requesters and MutableState holders, and invoke wires them into the box's callbacks. The box
 * modifier carries recentBringIntoViewRequester, so that requester can later scroll the box. Focus
 * leaving the box goes either to a Mediathek item picked by row index or to the IPTV card.
 * onRecentChannelClick records RECENT in the same lastHomeFocusTarget that
 * MediathekMenuCardContent sets to MEDIATHEK.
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Content for the recent IPTV box; routes remote focus to the neighbouring sections
 * and scrolls the box into view when it newly gains remote focus.
 */
internal class IptvRecentBoxContent(
    private val recentBringIntoViewRequester: BringIntoViewRequester,
    private val recentIptvItems: List<HomeRecentIptvItem>,
    private val recentIptvLoading: Boolean,
    private val recentFocusRequesters: MutableMap<String, FocusRequester>,
    private val onOpenDrawer: () -> Unit,
    private val onRecentIptvChannelClick: (countryKey: String, channelId: String, listMode: String) -> Unit,
    private val homeRemoteFocusVisible: MutableState<Boolean>,
    private val showMediathekSection: Boolean,
    private val homeMediathekItems: List<MediathekItem>,
    private val mediathekItemFocusRequesters: Map<Int, FocusRequester>,
    private val iptvFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val lastHomeFocusTarget: MutableState<HomeFocusTarget>,
    private val lastRecentChannelId: MutableState<String>
) {
    /**
     * As an operator, an instance is called like a composable function with the box's modifier.
     */
    @Composable
    operator fun invoke(boxModifier: Modifier) {
        // Reading homeRemoteFocusVisible.value during composition makes a change to it recompose
        // the box.
        HomeRecentIptvBox(
            modifier = boxModifier.bringIntoViewRequester(recentBringIntoViewRequester),
            recentIptvItems = recentIptvItems,
            recentIptvLoading = recentIptvLoading,
            remoteFocusVisible = homeRemoteFocusVisible.value,
            recentFocusRequesters = recentFocusRequesters,
            onOpenDrawer = onOpenDrawer,
            onFocusMediathekFirst = { rowIndex ->
                if (showMediathekSection) {
                    // The row index is clamped to the list. With rowIndex 3 and two items,
                    // getOrNull gives null, so the last item (index 1) is used. An empty list
                    // gives null and nothing is focused.
                    val target = homeMediathekItems.getOrNull(rowIndex)
                        ?: homeMediathekItems.lastOrNull()

                    target?.let {
                        // Requesters are keyed by item id, not by position, and an item without a
                        // registered requester is skipped.
                        val requester = mediathekItemFocusRequesters[it.id]

                        requester?.requestFocusSafely()
                    }
                }
            },
            onFocusIptvFirst = remember { { iptvFocusRequester.requestFocusSafely() } },
            onRecentMovieFirstClick = {},
            onRecentChannelClick = { channelId ->

                val focusTargetChanged = lastHomeFocusTarget.value != HomeFocusTarget.RECENT
                lastHomeFocusTarget.value = HomeFocusTarget.RECENT
                lastRecentChannelId.value = channelId
                if (focusTargetChanged && homeRemoteFocusVisible.value) {
                    // The scroll runs only when the target switches to RECENT while remote focus
                    // is visible, so repeated calls inside the box do not scroll again.
                    scope.launch {
                        // Waits 16 ms, about one 60 Hz frame, before scrolling.
                        delay(16L)
                        recentBringIntoViewRequester.bringIntoView()
                    }
                }
            },
            onItemClick = remember(onRecentIptvChannelClick) {
                { item: HomeRecentIptvItem ->
                    onRecentIptvChannelClick(
                        item.country.countryKey,
                        item.channel.channelId,
                        item.channelListMode,
                    )
                }
            }
        )
    }
}
