/*
 * Draws the TV home screen as one vertically scrolling page: a background image, a theme overlay
 * and the logo, with a clock in the corner. Below the logo it shows the IPTV and Mediathek
 * sections, an empty setup state with settings and subscription-check buttons, or both. HomeScreen
 * creates every focus requester and the saved last-focus markers and passes them into the card and
 * preview composables, so D-pad moves between the logo, cards and item rows can reach each other.
 * When the caller raises focusReturnRequest, a LaunchedEffect reads the saved marker back and
 * refocuses that element. The layout picks compact or normal logo sizes by viewport height, and
 * stacked or side-by-side sections by aspect ratio.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * All three show flags default to false, so with defaults only the logo, clock and background
 * render; a section flag and showEmptySetupState can both be true, and then the setup block
 * follows the sections. focusReturnRequest defaults to 0, which the restore effect ignores, so
 * focus is only moved back when a caller passes a positive value that differs from the previous
 * one.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HomeScreen(
    onIptvClick: () -> Unit,
    onMediathekClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onCheckSubscriptionClick: () -> Unit,
    onOpenDrawer: () -> Unit,
    showIptvSection: Boolean = false,
    showMediathekSection: Boolean = false,
    showEmptySetupState: Boolean = false,
    subscriptionExpired: Boolean,
    subscriptionCheckStatus: HomeSubscriptionCheckStatus,
    subscriptionPaidUntil: String,
    recentIptvItems: List<HomeRecentIptvItem>,
    recentIptvLoading: Boolean,
    homeMediathekItems: List<MediathekItem>,
    mediathekItemsLoading: Boolean,
    mediathekSectionTitles: Map<Int, String>,
    onMediathekArticleClick: (Int, Int) -> Unit,
    onRecentIptvChannelClick: (String, String, String) -> Unit,
    modifier: Modifier = Modifier,
    focusReturnRequest: Int = 0
) {
    // One requester per fixed focus target; besides the logo handler and the restore effect, they
    // are passed into the child cards so those cards can jump between the IPTV card, the Mediathek
    // card and the logo.
    val iptvFocusRequester = remember { FocusRequester() }
    val mediathekFocusRequester = remember { FocusRequester() }
    val settingsFocusRequester = remember { FocusRequester() }
    val subscriptionCheckFocusRequester = remember { FocusRequester() }
    val logoFocusRequester = remember { FocusRequester() }
    // Requesters for recent channel rows, keyed by the same String id that lastRecentChannelId
    // stores. The restore effect looks an entry up by that id, and a missing entry yields null,
    // which sends focus to the logo.
    val recentFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // Requesters for Mediathek item rows, keyed by the Int id stored in lastMediathekItemId; the
    // restore effect looks them up the same way as the recent-channel map.
    val mediathekItemFocusRequesters = remember { mutableStateMapOf<Int, FocusRequester>() }
    val recentBringIntoViewRequester = remember { BringIntoViewRequester() }
    val mediathekBringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    val homeScrollState = rememberScrollState()
    // Saved with rememberSaveable, so the last focus target outlives recreation of this screen; it
    // starts at LOGO, so a restore before any other element took focus lands on the logo.
    val lastHomeFocusTarget = rememberSaveable {
        mutableStateOf(HomeFocusTarget.LOGO)
    }
    // Id of the last focused recent channel, written by the recent box it is passed to; only read
    // here when the saved target is RECENT.
    val lastRecentChannelId = rememberSaveable {
        mutableStateOf("")
    }
    // Id of the last focused Mediathek item, read only for the MEDIATHEK_ITEM target; the initial
    // 0 finds a row only if the requester map holds an entry under key 0.
    val lastMediathekItemId = rememberSaveable {
        mutableStateOf(0)
    }
    // Shared flag that is handed to the child cards and, together with settingsRemoteFocusVisible,
    // decides whether the two setup buttons draw the TV focus border.
    val homeRemoteFocusVisible = remember { mutableStateOf(true) }
    val settingsRemoteFocusVisible by remember { mutableStateOf(true) }
    // Each focus-return request puts focus back on the element that had it last, else on the logo.
    LaunchedEffect(focusReturnRequest) {
        // Skips the initial 0 and any non-positive value. The effect is keyed on the number, so
        // sending the same value twice in a row does not run it again.
        if (focusReturnRequest <= 0) return@LaunchedEffect
        val requester = when (lastHomeFocusTarget.value) {
            HomeFocusTarget.IPTV -> iptvFocusRequester
            HomeFocusTarget.MEDIATHEK -> mediathekFocusRequester
            HomeFocusTarget.RECENT -> recentFocusRequesters[lastRecentChannelId.value]
            HomeFocusTarget.MEDIATHEK_ITEM -> mediathekItemFocusRequesters[lastMediathekItemId.value]
            HomeFocusTarget.SETTINGS -> settingsFocusRequester
            HomeFocusTarget.SUBSCRIPTION_CHECK -> subscriptionCheckFocusRequester
            HomeFocusTarget.LOGO -> null
        }
        // Falls back to the logo when the saved target is LOGO, when no row requester exists under
        // the saved id, or when requestFocusSafely returns false because the target could not take
        // focus.
        if (requester == null || !requestFocusSafely(requester)) requestFocusSafely(logoFocusRequester)
    }
    // Read through property delegates, so a change of EPG status or progress recomposes this
    // screen and shows or hides the progress row.
    val epgDataStatus by AppState.epgDataStatus
    val epgUpdateProgress by AppState.epgUpdateProgress

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Compact mode is chosen only by available height, so short viewports get the smaller
        // logo, spacing and padding constants regardless of width.
        val compactModeHeight = maxHeight < HOME_COMPACT_LOGO_MAX_VIEWPORT_HEIGHT
        val homeLogoTopSpacing = if (compactModeHeight) HOME_COMPACT_LOGO_TOP_SPACING else HOME_LOGO_TOP_SPACING
        val logoHeight = if (compactModeHeight) HOME_COMPACT_LOGO_HEIGHT else HOME_LOGO_HEIGHT
        val topContentPadding = if (compactModeHeight) HOME_COMPACT_LOGO_BOTTOM_SPACING else HOME_LOGO_BOTTOM_SPACING
        // The centre passed to the overlay subtracts the bottom padding: with 40.dp top spacing,
        // 20.dp bottom padding and a 100.dp logo it gives 40 - 20 + 50 = 70.dp, while the logo's
        // own centre would be at 90.dp.
        val logoCenterY = homeLogoTopSpacing - topContentPadding + logoHeight / 2f
        // Bottom padding of the content column; the empty-state buttons sit 1.dp above the end of
        // the scrollable area.
        val bottomCheckPadding = 1.dp
        // Sum of top spacing, logo height and bottom padding, so the content column starts just
        // below the logo: with the numbers above, 40 + 100 + 20 = 160.dp.
        val homeContentTopPadding = homeLogoTopSpacing + logoHeight + topContentPadding

        // The scroll is on the outer box, so the background, overlay, logo and clock scroll away
        // together with the sections instead of staying fixed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(homeScrollState)
        ) {
            // The background is fixed to one viewport height, not to the content height, so it
            // covers only the first screen of the scrolled page.
            Image(
                painter = painterResource(R.drawable.splash_bg),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = tvFocusDisabled(
                    Modifier
                        .fillMaxWidth()
                        .height(this@BoxWithConstraints.maxHeight)
                        .align(Alignment.TopCenter)
                )
            )
            HomeThemeOverlay(
                logoCenterY = logoCenterY,
                modifier = tvFocusDisabled(
                    Modifier
                        .fillMaxWidth()
                        .height(this@BoxWithConstraints.maxHeight)
                        .align(Alignment.TopCenter)
                )
            )
            // The logo box is the focus fallback of the whole screen; focusRequester and
            // onFocusChanged come before focusable() in the chain so that they attach to the focus
            // target it creates.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(top = homeLogoTopSpacing)
                    .height(logoHeight)
                    .focusRequester(logoFocusRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // Focus on the logo records LOGO and scrolls back to the top, so
                            // moving up from lower content always shows the logo and clock again.
                            lastHomeFocusTarget.value = HomeFocusTarget.LOGO
                            // animateScrollTo is a suspend function and the focus callback is not,
                            // so it is launched in the screen's composition scope.
                            scope.launch { homeScrollState.animateScrollTo(0) }
                        }
                    }
                    .onPreviewKeyEvent(
                        remember(onOpenDrawer, showIptvSection, showMediathekSection, showEmptySetupState) {
                            // Left opens the drawer, down moves into the first visible section
                            { event: KeyEvent ->
                                when {
                                    // Only key-down is acted on; key-up and other types return
                                    // false and pass through.
                                    event.type != KeyEventType.KeyDown -> false
                                    event.key == Key.DirectionLeft -> {
                                        onOpenDrawer()
                                        true
                                    }
                                    // Down is always consumed, even when none of the three flags
                                    // is set, so default focus search never moves focus off the
                                    // logo. IPTV has priority: with only the Mediathek section
                                    // visible, the Mediathek card receives focus, and with no
                                    // section but the empty state, the settings button.
                                    event.key == Key.DirectionDown -> {
                                        when {
                                            showIptvSection -> requestFocusSafely(iptvFocusRequester)
                                            showMediathekSection -> requestFocusSafely(mediathekFocusRequester)
                                            showEmptySetupState -> requestFocusSafely(settingsFocusRequester)
                                        }
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                    )
                    .focusable(),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_zallerex),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = tvFocusDisabled(
                        Modifier
                            .fillMaxHeight()
                            .widthIn(max = 420.dp)
                    )
                )
            }

            // The clock sits inside the scrolling box, so it scrolls out of view together with the
            // logo.
            ClockBadge(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 32.dp, end = 32.dp)
            )

            // The top padding reserves the logo area computed above, so the sections begin below
            // the logo even though they share the scrolling box with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 32.dp)
                    .padding(top = homeContentTopPadding, bottom = bottomCheckPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                if (showIptvSection || showMediathekSection) {
                    // The EPG progress row appears only while the status is UPDATING and at least
                    // one section is visible; the setup state never shows it.
                    if (epgDataStatus == EpgDataStatus.UPDATING) {
                        Row(
                            modifier = tvFocusDisabled(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 12.dp)
                            ),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Percent is scaled to the 0..1 range the indicator expects and
                            // clamped: 45 gives 0.45, 130 gives 1.0 and a negative value gives 0.
                            // The lambda reads AppState directly rather than the delegated value.
                            CircularProgressIndicator(
                                progress = {
                                    (AppState.epgUpdateProgress.value.percent / 100f).coerceIn(0f, 1f)
                                },
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(
                                text = epgUpdateProgress.displayText(),
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // Each section part is wrapped in a lambda that takes a Modifier, so the same
                    // content can be placed in the portrait column or the landscape rows with
                    // different sizing. Each child receives the requesters of the elements it must
                    // be able to reach.
                    val iptvMenuCard: @Composable (Modifier) -> Unit = { cardModifier ->
                        IptvMenuCard(
                            cardModifier, iptvFocusRequester, onOpenDrawer, showMediathekSection, onIptvClick,
                            homeRemoteFocusVisible, lastHomeFocusTarget, mediathekFocusRequester,
                            logoFocusRequester, recentIptvItems, recentFocusRequesters
                        )
                    }
                    // MediathekMenuCardContent returns a composable that takes the modifier,
                    // unlike IptvMenuCard, which takes the modifier as its first argument.
                    val mediathekMenuCard: @Composable (Modifier) -> Unit = { cardModifier ->
                        MediathekMenuCardContent(
                            mediathekFocusRequester, showIptvSection, onOpenDrawer, onMediathekClick,
                            homeRemoteFocusVisible, lastHomeFocusTarget, iptvFocusRequester, logoFocusRequester,
                            homeMediathekItems, mediathekItemFocusRequesters
                        )(cardModifier)
                    }

                    // The recent box gets the Mediathek item requesters and the Mediathek
                    // visibility flag alongside its own, and it writes lastRecentChannelId.
                    val iptvRecentBox: @Composable (Modifier) -> Unit = { recentModifier ->
                        IptvRecentBoxContent(
                            recentBringIntoViewRequester, recentIptvItems, recentIptvLoading, recentFocusRequesters,
                            onOpenDrawer, onRecentIptvChannelClick, homeRemoteFocusVisible, showMediathekSection,
                            homeMediathekItems, mediathekItemFocusRequesters, iptvFocusRequester, scope,
                            lastHomeFocusTarget, lastRecentChannelId
                        )(recentModifier)
                    }

                    // Mirror image of the recent box: it gets the recent-channel requesters and
                    // recentIptvItems, and it writes lastMediathekItemId.
                    val mediathekPreviewBox: @Composable (Modifier) -> Unit = { previewModifier ->
                        MediathekPreviewBox(
                            mediathekBringIntoViewRequester, homeMediathekItems, mediathekItemsLoading,
                            mediathekSectionTitles, mediathekItemFocusRequesters, onMediathekArticleClick,
                            homeRemoteFocusVisible, recentIptvItems, onOpenDrawer, recentFocusRequesters,
                            mediathekFocusRequester, scope, lastHomeFocusTarget, lastMediathekItemId
                        ).invoke(previewModifier)
                    }

                    // Portrait viewports (narrower than tall) stack each menu card above its own
                    // preview; otherwise the two cards share one row and the two previews share a
                    // second row.
                    if (this@BoxWithConstraints.maxWidth < this@BoxWithConstraints.maxHeight) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            if (showIptvSection) {
                                // In the stacked layout each menu card has a fixed 76.dp height
                                // and its preview follows it directly, separated by the column's
                                // 14.dp spacing.
                                iptvMenuCard(Modifier.fillMaxWidth().height(76.dp))
                                iptvRecentBox(Modifier.fillMaxWidth())
                            }
                            if (showMediathekSection) {
                                mediathekMenuCard(Modifier.fillMaxWidth().height(76.dp))
                                mediathekPreviewBox(Modifier.fillMaxWidth())
                            }
                        }
                    } else {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(76.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Equal weights split the row: both sections visible gives each half
                            // the width minus the 14.dp gap, and a single visible section takes
                            // the full width.
                            if (showIptvSection) iptvMenuCard(Modifier.weight(1f))
                            if (showMediathekSection) mediathekMenuCard(Modifier.weight(1f))
                        }
                        Spacer(modifier = Modifier.height(14.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The preview row uses the same weights as the card row, so each
                            // preview lines up under its card.
                            if (showIptvSection) iptvRecentBox(Modifier.weight(1f))
                            if (showMediathekSection) mediathekPreviewBox(Modifier.weight(1f))
                        }
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                }
                // Empty setup state: an explanatory message, then the settings button, and, only
                // when the subscription has expired, a check button and its result text.
                if (showEmptySetupState) {
                    Box(
                        modifier = tvFocusDisabled(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 90.dp)
                                .padding(vertical = 10.dp)
                        ),
                        contentAlignment = Alignment.Center
                    ) {
                        // An expired subscription replaces the setup message with a title and a
                        // message that includes subscriptionPaidUntil.
                        if (subscriptionExpired) {
                            Column(
                                modifier = tvFocusDisabled(Modifier.fillMaxWidth(0.8f)),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = stringResource(R.string.home_subscription_expired_title),
                                    modifier = tvFocusDisabled(Modifier.fillMaxWidth()),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center
                                )
                                Text(
                                    text = stringResource(
                                        R.string.home_subscription_expired_message,
                                        subscriptionPaidUntil
                                    ),
                                    modifier = tvFocusDisabled(Modifier.fillMaxWidth()),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    style = MaterialTheme.typography.titleMedium,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else {
                            Text(
                                text = stringResource(R.string.home_setup_message),
                                modifier = tvFocusDisabled(Modifier.fillMaxWidth(0.8f)),
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.headlineSmall,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(86.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Focus on the settings button records SETTINGS, so a later focus-return
                        // request comes back here.
                        FilledTonalButton(
                            onClick = onSettingsClick,
                            modifier = Modifier
                                .height(76.dp)
                                .widthIn(min = 260.dp)
                                .focusRequester(settingsFocusRequester)
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        lastHomeFocusTarget.value = HomeFocusTarget.SETTINGS
                                    }
                                }
                                .settingsHomeNavigation(
                                    { onOpenDrawer() },
                                    { requestFocusSafely(settingsFocusRequester) }
                                )
                                .then(
                                    if (
                                        settingsRemoteFocusVisible &&
                                        homeRemoteFocusVisible.value
                                    ) {
                                        Modifier.tvFocusBorder(shape = RoundedCornerShape(18.dp))
                                    } else {
                                        Modifier
                                    }
                                ),
                            shape = RoundedCornerShape(18.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.menu_settings),
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                    }
                    if (subscriptionExpired) {
                        // While a check is running, clicks are ignored so a second check cannot
                        // start; the button also swaps its label for a spinner and the checking
                        // text.
                        val checking = subscriptionCheckStatus == HomeSubscriptionCheckStatus.CHECKING
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(86.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            FilledTonalButton(
                                onClick = {
                                    if (!checking) onCheckSubscriptionClick()
                                },
                                modifier = Modifier
                                    .height(76.dp)
                                    .widthIn(min = 260.dp)
                                    .focusRequester(subscriptionCheckFocusRequester)
                                    .onFocusChanged { focusState ->
                                        if (focusState.isFocused) {
                                            // Records SUBSCRIPTION_CHECK so a focus-return request
                                            // lands back on this button.
                                            lastHomeFocusTarget.value = HomeFocusTarget.SUBSCRIPTION_CHECK
                                        }
                                    }
                                    .settingsHomeNavigation(
                                        { onOpenDrawer() },
                                        { requestFocusSafely(settingsFocusRequester) }
                                    )
                                    .then(
                                        if (
                                            settingsRemoteFocusVisible &&
                                            homeRemoteFocusVisible.value
                                        ) {
                                            Modifier.tvFocusBorder(shape = RoundedCornerShape(18.dp))
                                        } else {
                                            Modifier
                                        }
                                    ),
                                shape = RoundedCornerShape(18.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    if (checking) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                            strokeWidth = 2.dp
                                        )
                                        Spacer(modifier = Modifier.width(10.dp))
                                        Text(
                                            text = stringResource(R.string.home_subscription_checking),
                                            style = MaterialTheme.typography.titleSmall
                                        )
                                    } else {
                                        Text(
                                            text = stringResource(R.string.home_subscription_check),
                                            style = MaterialTheme.typography.titleSmall,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }
                            }
                        }
                        // Only STILL_EXPIRED and FAILED produce text; every other status maps to
                        // an empty string, which the isNotBlank check below hides.
                        val statusMessage = when (subscriptionCheckStatus) {
                            HomeSubscriptionCheckStatus.STILL_EXPIRED -> {
                                stringResource(R.string.home_subscription_still_expired, subscriptionPaidUntil)
                            }
                            HomeSubscriptionCheckStatus.FAILED -> {
                                stringResource(R.string.home_subscription_check_failed)
                            }
                            else -> ""
                        }
                        if (statusMessage.isNotBlank()) {
                            Text(
                                text = statusMessage,
                                modifier = tvFocusDisabled(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(start = 48.dp, top = 8.dp, end = 48.dp)
                                ),
                                color = if (subscriptionCheckStatus == HomeSubscriptionCheckStatus.FAILED) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onBackground
                                },
                                style = MaterialTheme.typography.bodyLarge,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}
