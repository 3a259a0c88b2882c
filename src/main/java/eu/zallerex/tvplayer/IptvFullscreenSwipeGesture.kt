/*
 * Waits for one pointer gesture on the fullscreen player, sums the movement of the first pressed
 * pointer until it lifts or disappears, then classifies the result as a horizontal swipe, a
 * vertical swipe, a tap or nothing. Every decision depends on the current value of activeOverlay,
 * and each action is delegated to overlay helpers that write into the MutableState holders passed
 * in by the caller. Right and left swipes step through the channel, countries, programme and
 * drawer views, vertical swipes reveal or hide the archive timeline or switch channels, and taps
 * open the bottom overlay or restart the overlay timer. Because it is an extension on
 * AwaitPointerEventScope, it can run only inside a pointer-input block, and one call handles
 * exactly one gesture.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Awaits one full pointer gesture and maps horizontal swipes, vertical swipes
 * and taps to overlay, drawer and channel-switch actions.
 */
internal suspend fun AwaitPointerEventScope.awaitIptvFullscreenSwipeGesture(
    swipeThreshold: Float,
    overlayOpenedChannelGroup: IptvChannelGroupContainer?,
    onOpenDrawer: () -> Unit,
    archiveProgramme: EpgProgramme?,
    onRemotePreviousChannel: () -> Unit,
    onRemoteNextChannel: () -> Unit,
    touchSlop: Float,
    coroutineScope: CoroutineScope,
    activeOverlay: MutableState<eu.zallerex.tvplayer.IptvFullscreenOverlay>,
    selectedIptvCountry: eu.zallerex.tvplayer.IptvCountry?,
    iptvChannelListMode: eu.zallerex.tvplayer.IptvChannelListMode,
    selectedIptvChannel: eu.zallerex.tvplayer.IptvChannel?,
    overlayIptvCountry: MutableState<eu.zallerex.tvplayer.IptvCountry?>,
    focusedOverlayCountryKey: MutableState<String?>,
    overlayIptvChannelListMode: MutableState<eu.zallerex.tvplayer.IptvChannelListMode>,
    overlayExpandedChannelGroupKey: MutableState<String?>,
    overlayIptvChannelGroupListExpanded: MutableState<Boolean>,
    focusedFullscreenAction: MutableState<eu.zallerex.tvplayer.IptvFullscreenAction>,
    focusedFullscreenActions: MutableState<Set<eu.zallerex.tvplayer.IptvFullscreenAction>>,
    overlayIptvCountriesReadyForDrawerClose: MutableState<Boolean>,
    programmeOverlayOpenRequest: MutableIntState,
    overlayInteractionRequest: MutableState<Int>,
    bottomOverlayNavigationActive: MutableState<Boolean>,
    overlayChannelGroupListState: LazyListState,
    overlayGroupedChannelList: eu.zallerex.tvplayer.IptvGroupedChannelList?,
    overlayChannelGroupFocusRequesters: Map<String, FocusRequester>,
    drawerReturnToIptvOverlayPending: MutableState<Boolean>,
    drawerReturnIptvFullscreenOverlay: MutableState<eu.zallerex.tvplayer.IptvFullscreenOverlay>,
    fullscreenRootFocusRequester: FocusRequester,
    timelineFocused: MutableState<Boolean>,
    timelineFocusRequester: FocusRequester
) {
    // With requireUnconsumed set to false, a press that a child has already consumed still starts
    // tracking; only this first pointer's id is followed, so extra fingers added later are
    // ignored.
    val firstDown = awaitFirstDown(requireUnconsumed = false)
            // Accumulate the tracked pointer's movement until it is lifted
            // or disappears from the event.
            var accumulatedDragX = 0f
            // Compose's y axis grows downward, so a negative total here means the finger moved up
            // and a positive total means it moved down.
            var accumulatedDragY = 0f
            // The loop exits in three ways: the tracked pointer is missing from an event, it
            // reports a release, or it is no longer pressed.
            while (true) {
                // Suspends until the next pointer event arrives for this input scope.
                val pointerEvent = awaitPointerEvent()
                // If the tracked pointer is absent, for example after cancellation, the loop stops
                // and the movement gathered so far is still classified.
                val trackedChange = pointerEvent.changes.firstOrNull { it.id == firstDown.id }
                    ?: break

                // positionChange returns the current minus the previous position, and returns zero
                // when the change is already consumed, so movement that another handler took does
                // not add to the totals.
                val positionChange = trackedChange.positionChange()
                accumulatedDragX += positionChange.x
                accumulatedDragY += positionChange.y

                // The delta is added before this check, so the movement in the final release event
                // is still counted; the IgnoreConsumed variant detects the release even if another
                // handler consumed it.
                if (trackedChange.changedToUpIgnoreConsumed() || !trackedChange.pressed) {
                    break
                }
            }

            // Absolute distances are used for classification, while the signed totals above decide
            // the direction later.
            val dragDistanceX = abs(accumulatedDragX)
            val dragDistanceY = abs(accumulatedDragY)
            // A swipe must reach the threshold and also beat the other axis by a factor of 1.35;
            // with a threshold of 100, a drag of 150 by 100 is horizontal because 150 > 135, while
            // 130 by 100 counts as neither swipe.
            val horizontalSwipe = dragDistanceX >= swipeThreshold && dragDistanceX > dragDistanceY * 1.35f
            // The two factors make horizontalSwipe and verticalSwipe mutually exclusive, and a
            // diagonal drag longer than touchSlop matches no branch, so it does nothing.
            val verticalSwipe = dragDistanceY >= swipeThreshold && dragDistanceY > dragDistanceX * 1.35f

            // Horizontal swipes are checked first, and the dominance test guarantees
            // accumulatedDragX is non-zero here, so its sign always picks a direction.
            if (horizontalSwipe) {
                // A positive total is a rightward drag.
                if (accumulatedDragX > 0f) {
                    // The branch taken depends on which overlay is showing at the moment the
                    // finger lifts.
                    when (activeOverlay.value) {
                        IptvFullscreenOverlay.NONE,
                        IptvFullscreenOverlay.BOTTOM -> {
                            // From no overlay or the bottom overlay, a right swipe opens the
                            // channel overlay seeded from the active country, channel list mode
                            // and channel, writing them into the overlay's own state holders.
                            openActiveCountryChannelOverlay(
                                activeCountry = selectedIptvCountry,
                                activeChannelListMode = iptvChannelListMode,
                                activeChannel = selectedIptvChannel,
                                selectedCountry = overlayIptvCountry,
                                focusedCountryKey = focusedOverlayCountryKey,
                                selectedChannelListMode = overlayIptvChannelListMode,
                                activeChannelGroupKey = overlayExpandedChannelGroupKey,
                                channelGroupListExpanded = overlayIptvChannelGroupListExpanded,
                                focusedAction = focusedFullscreenAction,
                                focusedActions = focusedFullscreenActions,
                                countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                                activeOverlay = activeOverlay,
                                programmeOverlayOpenRequest = programmeOverlayOpenRequest,
                                overlayInteractionRequest = overlayInteractionRequest,
                                bottomOverlayNavigationActive = bottomOverlayNavigationActive
                            )
                        }
                        IptvFullscreenOverlay.CHANNELS -> {
                            // Right swipe in the channel list: first open the
                            // originating channel group; otherwise collapse
                            // the group list and show the countries list.
                            if (overlayOpenedChannelGroup != null &&
                                !overlayIptvChannelGroupListExpanded.value
                            ) {
                                // This branch runs only when a group was recorded and the group
                                // list is still collapsed; any other state falls through to the
                                // countries switch below.
                                focusOverlayOpenedChannelGroup(
                                    channelGroup = overlayOpenedChannelGroup,
                                    coroutineScope = coroutineScope,
                                    overlayChannelGroupListState = overlayChannelGroupListState,
                                    overlayGroupedChannelList = overlayGroupedChannelList,
                                    overlayChannelGroupFocusRequesters = overlayChannelGroupFocusRequesters,
                                    overlayIptvChannelGroupListExpanded = overlayIptvChannelGroupListExpanded
                                )
                            } else {
                                // Clearing the expanded flag first means the switch to the
                                // countries overlay happens with the group list collapsed.
                                overlayIptvChannelGroupListExpanded.value = false
                                // showOverlay receives the ready flag, the open and interaction
                                // counters and the bottom-navigation flag along with the target
                                // overlay, so those shared holders are updated as part of the
                                // switch.
                                showOverlay(
                                    overlayIptvCountriesReadyForDrawerClose,
                                    activeOverlay,
                                    programmeOverlayOpenRequest,
                                    overlayInteractionRequest,
                                    bottomOverlayNavigationActive,
                                    IptvFullscreenOverlay.COUNTRIES
                                )
                            }
                        }
                        IptvFullscreenOverlay.COUNTRIES -> {
                            // The drawer opens only once the countries overlay
                            // is marked ready for it.
                            if (activeOverlay.value == IptvFullscreenOverlay.COUNTRIES &&
                                overlayIptvCountriesReadyForDrawerClose.value
                            ) {
                                // Clearing the ready flag means another right swipe cannot reopen
                                // the drawer until that flag is set again.
                                overlayIptvCountriesReadyForDrawerClose.value = false
                                // The pending flag and the overlay to restore are written before
                                // onOpenDrawer runs, so they are already in place when the drawer
                                // callback executes.
                                drawerReturnToIptvOverlayPending.value = true
                                drawerReturnIptvFullscreenOverlay.value = IptvFullscreenOverlay.COUNTRIES
                                onOpenDrawer()
                            }
                        }
                        // A right swipe on the programme overlay dismisses everything rather than
                        // moving to another overlay.
                        IptvFullscreenOverlay.PROGRAMME -> {
                            // closeAllOverlays receives the root focus requester along with the
                            // overlay, ready-flag and focused-action holders, so dismissal and
                            // focus handling go through one helper.
                            closeAllOverlays(
                                fullscreenRootFocusRequester = fullscreenRootFocusRequester,
                                countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                                activeOverlay = activeOverlay,
                                bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                                focusedActions = focusedFullscreenActions,
                                focusedAction = focusedFullscreenAction
                            )
                        }
                    }
                } else {
                    // A negative total is a leftward drag, mapped per overlay as the mirror of the
                    // right-swipe table.
                    when (activeOverlay.value) {
                        IptvFullscreenOverlay.NONE,
                        IptvFullscreenOverlay.BOTTOM -> {
                            // The focused action is reset to NONE before the programme overlay is
                            // shown, so no fullscreen action keeps its focused state underneath
                            // it.
                            focusedFullscreenAction.value = eu.zallerex.tvplayer.IptvFullscreenAction.NONE
                            showOverlay(
                                overlayIptvCountriesReadyForDrawerClose,
                                activeOverlay,
                                programmeOverlayOpenRequest,
                                overlayInteractionRequest,
                                bottomOverlayNavigationActive,
                                IptvFullscreenOverlay.PROGRAMME
                            )
                        }
                        // A left swipe on either the channel overlay or the programme overlay
                        // closes all overlays.
                        IptvFullscreenOverlay.CHANNELS,
                        IptvFullscreenOverlay.PROGRAMME -> {
                            closeAllOverlays(
                                fullscreenRootFocusRequester = fullscreenRootFocusRequester,
                                countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                                activeOverlay = activeOverlay,
                                bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                                focusedActions = focusedFullscreenActions,
                                focusedAction = focusedFullscreenAction
                            )
                        }
                        IptvFullscreenOverlay.COUNTRIES -> {
                            // Left swipe from the countries list returns to the
                            // active country's channel overlay.
                            openActiveCountryChannelOverlay(
                                activeCountry = selectedIptvCountry,
                                activeChannelListMode = iptvChannelListMode,
                                activeChannel = selectedIptvChannel,
                                selectedCountry = overlayIptvCountry,
                                focusedCountryKey = focusedOverlayCountryKey,
                                selectedChannelListMode = overlayIptvChannelListMode,
                            activeChannelGroupKey = overlayExpandedChannelGroupKey,
                            channelGroupListExpanded = overlayIptvChannelGroupListExpanded,
                                focusedAction = focusedFullscreenAction,
                                focusedActions = focusedFullscreenActions,
                                countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                                activeOverlay = activeOverlay,
                                programmeOverlayOpenRequest = programmeOverlayOpenRequest,
                                overlayInteractionRequest = overlayInteractionRequest,
                                bottomOverlayNavigationActive = bottomOverlayNavigationActive
                            )
                        }
                    }
                }
            } else if (verticalSwipe && archiveProgramme != null && activeOverlay.value in listOf(IptvFullscreenOverlay.NONE, IptvFullscreenOverlay.BOTTOM)) {
                // In an archive programme an upward swipe reveals the
                // timeline overlay and a downward swipe hides it.
                if (activeOverlay.value == IptvFullscreenOverlay.NONE && accumulatedDragY < 0f) {
                    // An upward swipe with no overlay showing reveals the archive timeline; an
                    // upward swipe while the bottom overlay is open, or a downward one with
                    // nothing open, matches neither branch and is ignored.
                    activateArchiveBottomOverlayTimeline(
                        coroutineScope = coroutineScope,
                        bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                        focusedActions = focusedFullscreenActions,
                        focusedAction = focusedFullscreenAction,
                        timelineFocused = timelineFocused,
                        countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                        activeOverlay = activeOverlay,
                        programmeOverlayOpenRequest = programmeOverlayOpenRequest,
                        overlayInteractionRequest = overlayInteractionRequest,
                        timelineFocusRequester = timelineFocusRequester
                    )
                } else if (activeOverlay.value == IptvFullscreenOverlay.BOTTOM && accumulatedDragY > 0f) {
                    // Downward swipe is symmetrical to the upward reveal: it hides the
                    // bottom overlay.
                    closeAllOverlays(
                        fullscreenRootFocusRequester = fullscreenRootFocusRequester,
                        countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                        activeOverlay = activeOverlay,
                        bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                        focusedActions = focusedFullscreenActions,
                        focusedAction = focusedFullscreenAction
                    )
                }
            } else if (verticalSwipe &&
                archiveProgramme == null &&
                activeOverlay.value == IptvFullscreenOverlay.NONE
            ) {
                // Open the bottom overlay before selecting the next/previous
                // channel, matching the remote previous/next behaviour.
                showBottomOverlayAfterChannelSwitch(
                    coroutineScope = coroutineScope,
                    bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                    focusedActions = focusedFullscreenActions,
                    timelineFocused = timelineFocused,
                    focusedAction = focusedFullscreenAction,
                    countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                    activeOverlay = activeOverlay,
                    programmeOverlayOpenRequest = programmeOverlayOpenRequest,
                    overlayInteractionRequest = overlayInteractionRequest,
                    fullscreenRootFocusRequester = fullscreenRootFocusRequester
                )
                // The channel switch follows the bottom overlay being shown: a downward swipe
                // (positive y) selects the previous channel and an upward swipe selects the next,
                // so a drag of 0 by -200 calls onRemoteNextChannel; vertical swipes on live
                // streams do nothing while any overlay is open.
                if (accumulatedDragY > 0f) onRemotePreviousChannel() else onRemoteNextChannel()
            } else if (abs(accumulatedDragX) < touchSlop && abs(accumulatedDragY) < touchSlop) {
                // A tap needs both axes below touchSlop, so with a slop of 8 a movement of 5 by 3
                // counts as a tap while 10 by 3 does not.
                if (activeOverlay.value == IptvFullscreenOverlay.NONE) {
                    // A single tap opens only the bottom overlay and never
                    // switches channels.
                    if (archiveProgramme != null) {
                        // On an archive programme a tap reveals the same timeline as an upward
                        // swipe, through the same helper and arguments.
                        activateArchiveBottomOverlayTimeline(
                            coroutineScope = coroutineScope,
                            bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                            focusedActions = focusedFullscreenActions,
                            focusedAction = focusedFullscreenAction,
                            timelineFocused = timelineFocused,
                            countriesReadyForDrawerClose = overlayIptvCountriesReadyForDrawerClose,
                            activeOverlay = activeOverlay,
                            programmeOverlayOpenRequest = programmeOverlayOpenRequest,
                            overlayInteractionRequest = overlayInteractionRequest,
                            timelineFocusRequester = timelineFocusRequester
                        )
                    } else {
                        // Live-stream single-taps reveal the bottom action
                        // overlay without any directional side effect.
                        bottomOverlayNavigationActive.value = false
                        // Bottom navigation is switched off just before the overlay is shown, so
                        // the overlay opens without navigation active.
                        showOverlay(
                            overlayIptvCountriesReadyForDrawerClose,
                            activeOverlay,
                            programmeOverlayOpenRequest,
                            overlayInteractionRequest,
                            bottomOverlayNavigationActive,
                            IptvFullscreenOverlay.BOTTOM
                        )
                        // The focus request is launched on coroutineScope, so it runs in its own
                        // coroutine instead of inside this pointer-input code.
                        coroutineScope.launch {
                            requestFocusSafely(fullscreenRootFocusRequester)
                        }
                    }
                } else {
                    // With any overlay already open, a tap changes no overlay and only restarts
                    // the overlay timer through the interaction counter.
                    restartOverlayTimer(activeOverlay, overlayInteractionRequest)
                }
            }
}
