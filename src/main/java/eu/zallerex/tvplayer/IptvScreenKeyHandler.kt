/*
 * Decides for each key event whether the IPTV screen consumes it. An instance is itself a
 * (KeyEvent) -> Boolean, so it can be passed wherever a key callback is expected. Branches are
 * checked top to bottom, and only key-down events match. Home leaves for the home screen, Left can
 * open the drawer, and other keys restore focus while the screen has none. Returning true consumes
 * the event; every other case returns false.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The MutableState parameters are read on each event, so the handler sees current values without
 * being recreated.
 */
internal class IptvScreenKeyHandler(
    private val groupOnlyMode: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val viewLevel: MutableState<IptvViewLevel>,
    private val screenHasFocus: MutableState<Boolean>,
    private val recentFocusRequesters: Map<String, FocusRequester>,
    private val favoriteFocusRequesters: Map<String, FocusRequester>,
    private val favoritesFocusRequester: FocusRequester,
    private val countryFocusRequesters: Map<String, FocusRequester>,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val emptyStateFocusRequester: FocusRequester,
    private val lastFocusTarget: MutableState<IptvFocusTarget>,
    private val recentChannels: MutableState<List<IptvRecentChannel>>,
    private val favoriteChannels: MutableState<List<IptvChannel>>,
    private val countries: MutableState<List<IptvCountry>>
) : (KeyEvent) -> Boolean {
    override fun invoke(
        keyEvent: KeyEvent
    ): Boolean = when {
        keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home -> {
            AppState.goHome()
            true
        }

        // This branch is listed before the focus-restoring branch, which would otherwise consume
        // this Left press too.
        keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.DirectionLeft &&
            groupOnlyMode &&
            viewLevel.value == IptvViewLevel.COUNTRY &&
            !screenHasFocus.value -> {
            onOpenDrawer()
            true
        }

        // Menu is left out, so it falls through to false and stays unconsumed even while the
        // screen has no focus.
        keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key != Key.Menu &&
            !screenHasFocus.value -> {
            // This press only brings focus back and is consumed; it does not also act on the newly
            // focused item.
            requestLastKnownFocus(
                recentFocusRequesters = recentFocusRequesters,
                favoriteFocusRequesters = favoriteFocusRequesters,
                favoritesFocusRequester = favoritesFocusRequester,
                countryFocusRequesters = countryFocusRequesters,
                channelGroupFocusRequesters = channelGroupFocusRequesters,
                channelFocusRequesters = channelFocusRequesters,
                emptyStateFocusRequester = emptyStateFocusRequester,
                lastFocusTarget = lastFocusTarget,
                recentChannels = recentChannels,
                favoriteChannels = favoriteChannels,
                countries = countries
            )
            true
        }

        else -> false
    }
}
