/*
 * Keeps the arguments of the HomeScreen call that takes a list of HomeSectionItem and two focus
 * requester maps, and replays them through invoke together with the supplied Composer and changed
 * flag.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Recomposition callback that re-invokes the composable with the captured arguments.
class HomeScreenLambda2(
    val modifier: Modifier,
    val items: List<HomeSectionItem>,
    val showIptvSection: Boolean,
    val showMediathekSection: Boolean,
    val channelFocusRequesters: Map<String, FocusRequester>,
    val mediathekFocusRequesters: Map<String, FocusRequester>,
    val onChannelClick: (ChannelEntry) -> Unit,
    val onOpenDrawer: () -> Unit,
    val onSettingsClick: () -> Unit,
    val onMediathekClick: (MediathekEntry) -> Unit,
    val onItemClick: (HomeSectionItem) -> Unit,
    val changedBits: Int,
    val changedBits1: Int,
    val changedBits2: Int,
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * Order matters here. channelFocusRequesters and mediathekFocusRequesters share a type, as do
     * onOpenDrawer and onSettingsClick, so swapping either pair compiles but sends focus or clicks
     * to the wrong target.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) = HomeScreen(modifier, items, showIptvSection, showMediathekSection, channelFocusRequesters, mediathekFocusRequesters, onChannelClick, onOpenDrawer, onSettingsClick, onMediathekClick, onItemClick, changedBits, changedBits1, changedBits2, composer, changed)
}
