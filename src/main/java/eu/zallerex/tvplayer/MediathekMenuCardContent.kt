package eu.zallerex.tvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

/**
 * Content for the Mediathek menu card; routes remote focus to the IPTV card or drawer,
 * the logo and the first Mediathek item.
 */
internal class MediathekMenuCardContent(
    private val mediathekFocusRequester: FocusRequester,
    private val showIptvSection: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val onMediathekClick: () -> Unit,
    private val homeRemoteFocusVisible: MutableState<Boolean>,
    private val lastHomeFocusTarget: MutableState<HomeFocusTarget>,
    private val iptvFocusRequester: FocusRequester,
    private val logoFocusRequester: FocusRequester,
    private val homeMediathekItems: List<MediathekItem>,
    private val mediathekItemFocusRequesters: Map<Int, FocusRequester>
) {
    /**
     * Renders the Mediathek card. Focusing it records MEDIATHEK as the last home focus target.
     */
    @Composable
    operator fun invoke(cardModifier: Modifier) {
        HomeMainMenuCard(
            modifier = cardModifier,
            icon = Icons.Default.VideoLibrary,
            label = stringResource(R.string.menu_mediathek),
            focusRequester = mediathekFocusRequester,
            remoteFocusVisible = homeRemoteFocusVisible.value,
            onFocused = remember { { lastHomeFocusTarget.value = HomeFocusTarget.MEDIATHEK } },
            onFocusLeft = remember(showIptvSection, onOpenDrawer) {
                {
                    // Left moves to the IPTV card only while that section is shown; otherwise it
                    // opens the drawer. The remember keys rebuild this lambda when section
                    // visibility or the drawer callback changes.
                    if (showIptvSection) {
                        iptvFocusRequester.requestFocusSafely()
                    } else {
                        onOpenDrawer()
                    }
                }
            },
            onFocusRight = {},
            onFocusUp = remember { { logoFocusRequester.requestFocusSafely() } },
            onFocusDown = {
                homeMediathekItems.firstOrNull()?.let { item ->
                    val itemRequester = mediathekItemFocusRequesters[item.id]
                    // Down goes to the first Mediathek item. An empty list or a missing requester
                    // leaves focus where it is.
                    itemRequester?.requestFocusSafely()
                }
            },
            onClick = onMediathekClick
        )
    }
}
