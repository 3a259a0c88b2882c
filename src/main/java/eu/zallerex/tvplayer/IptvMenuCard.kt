package eu.zallerex.tvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

@Composable
internal fun IptvMenuCard(
    cardModifier: Modifier,
    iptvFocusRequester: FocusRequester,
    onOpenDrawer: () -> Unit,
    showMediathekSection: Boolean,
    onIptvClick: () -> Unit,
    homeRemoteFocusVisible: MutableState<Boolean>,
    lastHomeFocusTarget: MutableState<HomeFocusTarget>,
    mediathekFocusRequester: FocusRequester,
    logoFocusRequester: FocusRequester,
    recentIptvItems: List<HomeRecentIptvItem>,
    recentFocusRequesters: Map<String, FocusRequester>,
) {
    // Right moves to the Mediathek card only when that section is shown; otherwise it does nothing.
    // Up goes to the logo. Down focuses the first recent IPTV item. It does nothing if the list is empty,
    // the channel id is null, or no requester exists for that id.
    HomeMainMenuCard(
        modifier = cardModifier,
        icon = Icons.Default.Tv,
        label = stringResource(R.string.menu_iptv),
        focusRequester = iptvFocusRequester,
        remoteFocusVisible = homeRemoteFocusVisible.value,
        onFocused = { lastHomeFocusTarget.value = HomeFocusTarget.IPTV },
        onFocusLeft = onOpenDrawer,
        onFocusRight = { if (showMediathekSection) mediathekFocusRequester.requestFocusSafely() },
        onFocusUp = { logoFocusRequester.requestFocusSafely() },
        onFocusDown = { recentIptvItems.firstOrNull()?.channel?.channelId?.let { channelId -> recentFocusRequesters[channelId]?.requestFocusSafely() } },
        onClick = onIptvClick,
    )
}
