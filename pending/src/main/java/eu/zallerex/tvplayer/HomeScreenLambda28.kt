/*
 * Captures the arguments of the HomeScreen call that takes a list of HomeRecentIptvItem and a
 * single channel requester map, and replays them with the given Composer and changed flag.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Recomposition callback that re-invokes the composable with the captured arguments.
class HomeScreenLambda28(
    val modifier: Modifier,
    val items: List<HomeRecentIptvItem>,
    val showIptvSection: Boolean,
    val showMediathekSection: Boolean,
    val channelFocusRequesters: Map<String, FocusRequester>,
    val onOpenDrawer: () -> Unit,
    val onChannelClick: (ChannelEntry) -> Unit,
    val onSettingsClick: () -> Unit,
    val onIptvClick: () -> Unit,
    val onMediathekClick: (MediathekEntry) -> Unit,
    val onItemClick: (HomeSectionItem) -> Unit,
    val changedBits: Int,
    val changedBits1: Int,
    val changedBits2: Int,
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * onOpenDrawer, onSettingsClick and onIptvClick are all () -> Unit and are passed by position,
     * so their order here must match HomeScreen's, or the wrong action runs.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) = HomeScreen(modifier, items, showIptvSection, showMediathekSection, channelFocusRequesters, onOpenDrawer, onChannelClick, onSettingsClick, onIptvClick, onMediathekClick, onItemClick, changedBits, changedBits1, changedBits2, composer, changed)
}
