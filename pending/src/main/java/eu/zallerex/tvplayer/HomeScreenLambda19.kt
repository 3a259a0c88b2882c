/*
 * Stores every argument of one HomeScreen call, including four changed-bit integers, so that call
 * can be repeated unchanged. invoke receives a Composer and a changed flag and forwards the stored
 * values by position, followed by those two, to the HomeScreen overload whose parameter types fit
 * this list.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

// Recomposition callback that re-invokes the composable with the captured arguments.
class HomeScreenLambda19(
    val showIptvSection: Boolean,
    val homeTitle: String,
    val onOpenDrawer: () -> Unit,
    val selectedIndex: Int,
    val showMediathekSection: Boolean,
    val showEmptySetupState: Boolean,
    val showSettingsSection: Boolean,
    val showSubscriptionSection: Boolean,
    val onIptvClick: () -> Unit,
    val onMediathekClick: () -> Unit,
    val onSettingsClick: () -> Unit,
    val recentIptvItems: List<HomeRecentIptvItem>,
    val showRecentIptv: Boolean,
    val recentMediathekItems: List<HomeRecentPlayItem>,
    val showRecentMediathek: Boolean,
    val recentFocusRequesters: Map<String, FocusRequester>,
    val hasSubscription: Boolean,
    val sectionCount: Int,
    val onItemSelected: (HomeSectionItem) -> Unit,
    val content: @Composable ColumnScope.() -> Unit,
    val onItemFocus: @Composable () -> Unit,
    val isLoggedIn: Boolean,
    val versionName: String,
    val subscriptionStatus: HomeSubscriptionCheckStatus,
    val onSubscriptionCheck: () -> Unit,
    val changedBits: Int,
    val changedBits1: Int,
    val changedBits2: Int,
    val changedBits3: Int,
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * Arguments are matched only by position, so the field order must follow HomeScreen's
     * parameters. The four adjacent Booleans showMediathekSection, showEmptySetupState,
     * showSettingsSection and showSubscriptionSection could be swapped and still compile, and so
     * could the three () -> Unit click handlers, but the wrong section or action would then be
     * driven.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) = HomeScreen(showIptvSection, homeTitle, onOpenDrawer, selectedIndex, showMediathekSection, showEmptySetupState, showSettingsSection, showSubscriptionSection, onIptvClick, onMediathekClick, onSettingsClick, recentIptvItems, showRecentIptv, recentMediathekItems, showRecentMediathek, recentFocusRequesters, hasSubscription, sectionCount, onItemSelected, content, onItemFocus, isLoggedIn, versionName, subscriptionStatus, onSubscriptionCheck, changedBits, changedBits1, changedBits2, changedBits3, composer, changed)
}
