/*
 * Builds the side navigation drawer for a remote-controlled screen, with optional account details
 * at the top, a filtered list of section entries, an EPG progress hint and a row of three icon
 * buttons at the bottom. drawerConfigurationFor picks the layout, AppDrawer filters its entries by
 * connectivity and offline flags, and then hands each part to a private composable. Focus moves
 * through FocusRequesters that AppDrawer creates and remembers, and each focus request from the
 * caller is handled by one LaunchedEffect. Every interactive element takes the drawerOpen flag as
 * its enabled state, so a closed drawer cannot take focus or handle clicks. Right presses leave
 * the drawer through onRightPressed, and Back presses go to onBackPressed.
 */
package eu.zallerex.tvplayer

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * The layout used for any screen without its own variant; the HOME entry has no string resource
 * and always shows its fallbackTitle, while the other two entries use their resources.
 */
private val DEFAULT_DRAWER_CONFIGURATION = DrawerConfiguration(
    showAccountInformation = true,
    menuItems = listOf(
        DrawerMenuItem(
            targetScreen = Screen.HOME,
            icon = Icons.Default.Home,
            titleResource = null,
            fallbackTitle = "Startseite"
        ),
        DrawerMenuItem(
            targetScreen = Screen.IPTV,
            icon = Icons.Default.Tv,
            titleResource = R.string.menu_iptv
        ),
        DrawerMenuItem(
            targetScreen = Screen.MEDIATHEK,
            icon = Icons.Default.VideoLibrary,
            titleResource = R.string.menu_mediathek
        )
    ),
    showSettingsAction = true
)

/**
 * Drawer variants keyed by [DrawerConfigurationKey]; screens without an
 * entry fall back to the default configuration.
 */
private val CUSTOM_DRAWER_CONFIGURATIONS =
    emptyMap<DrawerConfigurationKey, DrawerConfiguration>()

/**
 * A null key and a key missing from CUSTOM_DRAWER_CONFIGURATIONS both give the default, so while
 * that map is empty every screen gets DEFAULT_DRAWER_CONFIGURATION.
 */
fun drawerConfigurationFor(screen: Screen): DrawerConfiguration {
    val key = screen.drawerConfigurationKey ?: return DEFAULT_DRAWER_CONFIGURATION
    return CUSTOM_DRAWER_CONFIGURATIONS[key] ?: DEFAULT_DRAWER_CONFIGURATION
}

@Composable
fun AppDrawer(
    userState: UserState,
    currentScreen: Screen,
    onMenuClick: (Screen) -> Unit,
    onRightPressed: () -> Unit,
    focusRequest: Int,
    onBackPressed: () -> Unit = {},
    drawerOpen: Boolean = true,
    iptvOffline: Boolean = false,
    mediathekOffline: Boolean = false,
    mediathekOnline: Boolean = false,
    hideNetworkSections: Boolean = false,
    configuration: DrawerConfiguration = drawerConfigurationFor(currentScreen)
) {
    // Captured here because the Toast in the pay-until click handler runs outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    val appsFocusRequester = remember { FocusRequester() }
    val fileManagerFocusRequester = remember { FocusRequester() }
    val settingsFocusRequester = remember { FocusRequester() }
    // One requester per Screen entry, created once per composition, so a lookup by any target
    // screen finds a requester even for entries that are filtered out.
    val menuFocusRequesters = remember {
        Screen.entries.associateWith { FocusRequester() }
    }

    val showNetworkSections = userState.isConnected
    // hideNetworkSections overrides everything else; otherwise IPTV shows when connected or when
    // iptvOffline is set, e.g. disconnected with iptvOffline true still shows it.
    val visibleIptv = !hideNetworkSections && (showNetworkSections || iptvOffline)
    // Mediathek needs both a connection and mediathekOnline, or mediathekOffline alone; being
    // connected with mediathekOnline false hides it.
    val visibleMediathek = !hideNetworkSections &&
        ((showNetworkSections && mediathekOnline) || mediathekOffline)
    // Only IPTV and MEDIATHEK entries are filtered, and the list is rebuilt only when the
    // configuration or one of the two flags changes.
    val visibleMenuItems = remember(configuration, visibleIptv, visibleMediathek) {
        configuration.menuItems.filter { item ->
            when (item.targetScreen) {
                Screen.IPTV -> visibleIptv
                Screen.MEDIATHEK -> visibleMediathek
                else -> true
            }
        }
    }

    // A blank or whitespace-only device name falls back to the literal "Device".
    val deviceName = userState.devName.trim().ifBlank { "Device" }
    val customerNumber = userState.devKdnr.trim()
    val formattedPayUntil = formatPayUntil(userState.payUntil)
    // Stays empty when there is no date to show, which disables the Toast in onPayUntilClick.
    val payUntilText = if (formattedPayUntil.isNotBlank()) {
        stringResource(R.string.settings_pay_until_message, formattedPayUntil)
    } else {
        ""
    }
    // Sub-screens map to their parent section, so for example MEDIATHEK_ARTICLE highlights and
    // focuses the Mediathek entry.
    val focusTarget = drawerFocusTargetFor(currentScreen)
    val isAppsSelected = focusTarget == Screen.APPS
    val isFileManagerSelected = focusTarget == Screen.FILE_MANAGER
    val isSettingsSelected = focusTarget == Screen.SETTINGS
    val epgDataStatus = AppState.epgDataStatus.value
    // The progress hint is shown only while the EPG status is UPDATING.
    val showEpgUpdatingHint = epgDataStatus == EpgDataStatus.UPDATING

    // Runs again whenever the caller raises focusRequest or drawerOpen changes; a value of zero or
    // less never moves focus. If a key changes during the 120 ms wait, Compose cancels this run
    // and starts a new one.
    LaunchedEffect(focusRequest, drawerOpen) {
        if (focusRequest <= 0 || !drawerOpen) return@LaunchedEffect
        delay(120)
        if (!drawerOpen) return@LaunchedEffect
        // requestFocus throws when its requester is not attached to any node, for example when the
        // settings row is hidden by the configuration; runCatching drops that failure.
        runCatching {
            // The bottom buttons get their own requesters, and a section target uses its menu
            // requester only if that entry is visible, otherwise the first visible entry. The
            // result is null when no entries are visible, so nothing is requested.
            when (focusTarget) {
                Screen.APPS -> appsFocusRequester
                Screen.FILE_MANAGER -> fileManagerFocusRequester
                Screen.SETTINGS -> settingsFocusRequester
                else -> if (visibleMenuItems.any { it.targetScreen == focusTarget }) {
                    menuFocusRequesters[focusTarget]
                } else {
                    visibleMenuItems.firstOrNull()?.let { menuFocusRequesters[it.targetScreen] }
                }
            }?.requestFocus()
        }
    }
    // Turning canFocus off on the whole sheet keeps D-pad focus out of a closed drawer.
    ModalDrawerSheet(
        modifier = Modifier
            .width(300.dp)
            .focusProperties { canFocus = drawerOpen }
            .onPreviewKeyEvent { event ->
                if (!drawerOpen || event.key != Key.Back) return@onPreviewKeyEvent false
                // Both the down and up events of Back are consumed so that nothing else sees them,
                // but onBackPressed fires only on the down event, once per press. While the drawer
                // is closed the event is passed on.
                if (event.type == KeyEventType.KeyDown) onBackPressed()
                true
            }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 12.dp)
        ) {
            if (configuration.showAccountInformation) {
                DrawerAccountInformation(
                    deviceName = deviceName,
                    customerNumber = customerNumber,
                    formattedPayUntil = formattedPayUntil,
                    payUntilText = payUntilText,
                    enabled = drawerOpen,
                    onPayUntilClick = {
                        if (drawerOpen && payUntilText.isNotBlank()) {
                            // Shows the full localized pay-until message, while the row itself
                            // shows only the bare date.
                            Toast.makeText(context, payUntilText, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
                // Spacing after the account block, only when that block is shown.
                Spacer(Modifier.height(24.dp))
            }

            visibleMenuItems.forEachIndexed { index, item ->
                DrawerNavigationItem(
                    item = item,
                    selected = focusTarget == item.targetScreen,
                    enabled = drawerOpen,
                    focusRequester = menuFocusRequesters[item.targetScreen],
                    onRightPressed = onRightPressed,
                    onClick = {
                        if (drawerOpen) onMenuClick(item.targetScreen)
                    }
                )
                // Spacing goes between entries only, not after the last one.
                if (index < visibleMenuItems.lastIndex) Spacer(Modifier.height(6.dp))
            }

            // Takes all the remaining height, which pushes the EPG hint and the bottom buttons to
            // the bottom of the sheet.
            Spacer(Modifier.weight(1f))

            if (showEpgUpdatingHint) {
                DrawerEpgUpdatingHint()
                Spacer(Modifier.height(10.dp))
            }

            if (configuration.showSettingsAction) {
                DrawerBottomActions(
                    isAppsSelected = isAppsSelected,
                    isFileManagerSelected = isFileManagerSelected,
                    isSettingsSelected = isSettingsSelected,
                    enabled = drawerOpen,
                    appsFocusRequester = appsFocusRequester,
                    fileManagerFocusRequester = fileManagerFocusRequester,
                    settingsFocusRequester = settingsFocusRequester,
                    onRightPressed = onRightPressed,
                    onAppsClick = { if (drawerOpen) onMenuClick(Screen.APPS) },
                    onFileManagerClick = { if (drawerOpen) onMenuClick(Screen.FILE_MANAGER) },
                    onSettingsClick = { if (drawerOpen) onMenuClick(Screen.SETTINGS) }
                )
            }
        }
    }
}

@Composable
private fun DrawerAccountInformation(
    deviceName: String,
    customerNumber: String,
    formattedPayUntil: String,
    payUntilText: String,
    enabled: Boolean,
    onPayUntilClick: () -> Unit
) {
    // The device name and the customer number are never focusable; only the pay-until row can take
    // D-pad focus.
    Text(
        text = deviceName,
        modifier = Modifier.fillMaxWidth().tvFocusDisabled(),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
    if (customerNumber.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Text(
            text = customerNumber,
            modifier = Modifier.fillMaxWidth().tvFocusDisabled(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    // The row is left out entirely when formatPayUntil returned an empty string.
    if (formattedPayUntil.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier
                .clip(TvFocusDefaults.focusShape)
                .background(Color.Transparent, TvFocusDefaults.focusShape)
                .tvFocusBorder(enabled = enabled, shape = TvFocusDefaults.focusShape)
                .focusProperties { canFocus = enabled }
                .clickable(
                    enabled = enabled,
                    onClick = onPayUntilClick
                )
                .focusable(enabled = enabled)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon carries the full message as its content description, because the visible
            // text is only the date.
            Icon(
                imageVector = Icons.Default.AccountBalanceWallet,
                contentDescription = payUntilText,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = formattedPayUntil,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun DrawerNavigationItem(
    item: DrawerMenuItem,
    selected: Boolean,
    enabled: Boolean,
    focusRequester: FocusRequester?,
    onRightPressed: () -> Unit,
    onClick: () -> Unit
) {
    // A null resource id or a resource that resolves to a blank string both fall back to
    // fallbackTitle.
    val label = item.titleResource?.let { stringResource(it) }?.takeIf { it.isNotBlank() }
        ?: item.fallbackTitle
    // The focusRequester is attached first, and only when one exists, so the LaunchedEffect in
    // AppDrawer can move focus to this row.
    Row(
        modifier = Modifier
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .fillMaxWidth()
            .height(48.dp)
            .clip(TvFocusDefaults.focusShape)
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                TvFocusDefaults.focusShape
            )
            .tvFocusBorder(enabled = enabled, shape = TvFocusDefaults.focusShape)
            .focusProperties { canFocus = enabled }
            .onPreviewKeyEvent { event ->
                if (!enabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only Right on key down is consumed and sent to onRightPressed; Up and Down fall
                // through to the default focus search between entries.
                if (event.key != Key.DirectionRight) return@onPreviewKeyEvent false
                onRightPressed()
                true
            }
            .clickable(enabled = enabled, onClick = onClick)
            .focusable(enabled = enabled)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = item.icon,
            contentDescription = label,
            tint = if (selected) {
                // Icon and text both switch to the onPrimaryContainer color while the row is
                // selected, to match the primaryContainer background.
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = if (selected) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun DrawerEpgUpdatingHint() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .tvFocusDisabled(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Percent is scaled to 0..1 and clamped, so 45 gives 0.45 and 130 gives 1.0. The lambda
        // reads the value each time the indicator draws.
        CircularProgressIndicator(
            progress = { (AppState.epgUpdateProgress.value.percent / 100f).coerceIn(0f, 1f) },
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.epg_drawer_updating),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun DrawerBottomActions(
    isAppsSelected: Boolean,
    isFileManagerSelected: Boolean,
    isSettingsSelected: Boolean,
    enabled: Boolean,
    appsFocusRequester: FocusRequester,
    fileManagerFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    onRightPressed: () -> Unit,
    onAppsClick: () -> Unit,
    onFileManagerClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // SpaceBetween places Apps at the left edge, Settings at the right edge and the file manager
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth().tvFocusDisabled(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Right presses move Apps to the file manager, the file manager to Settings, and Settings
        // out of the drawer through onRightPressed.
        DrawerBottomActionButton(
            selected = isAppsSelected,
            enabled = enabled,
            focusRequester = appsFocusRequester,
            rightFocusRequester = fileManagerFocusRequester,
            onRightAtEdge = null,
            icon = Icons.Default.Apps,
            contentDescription = stringResource(R.string.menu_apps),
            onClick = onAppsClick
        )
        DrawerBottomActionButton(
            selected = isFileManagerSelected,
            enabled = enabled,
            focusRequester = fileManagerFocusRequester,
            rightFocusRequester = settingsFocusRequester,
            onRightAtEdge = null,
            icon = Icons.Default.Folder,
            contentDescription = stringResource(R.string.menu_file_manager),
            onClick = onFileManagerClick
        )
        DrawerBottomActionButton(
            selected = isSettingsSelected,
            enabled = enabled,
            focusRequester = settingsFocusRequester,
            rightFocusRequester = null,
            onRightAtEdge = onRightPressed,
            icon = Icons.Default.Settings,
            contentDescription = stringResource(R.string.menu_settings),
            onClick = onSettingsClick
        )
    }
}

@Composable
private fun DrawerBottomActionButton(
    selected: Boolean,
    enabled: Boolean,
    focusRequester: FocusRequester,
    rightFocusRequester: FocusRequester?,
    onRightAtEdge: (() -> Unit)?,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .size(48.dp)
            .clip(TvFocusDefaults.focusShape)
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                TvFocusDefaults.focusShape
            )
            .tvFocusBorder(enabled = enabled, shape = TvFocusDefaults.focusShape)
            .focusProperties {
                canFocus = enabled
                // The right neighbour is also set here as a focus property, so a focus search
                // toward the right lands on the same button as the explicit request below.
                if (rightFocusRequester != null) right = rightFocusRequester
            }
            .onPreviewKeyEvent { event ->
                if (!enabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                if (event.key != Key.DirectionRight) return@onPreviewKeyEvent false
                if (rightFocusRequester != null) {
                    // Any failure of the request is dropped, and the key is still consumed so that
                    // it does not trigger other handlers.
                    runCatching { rightFocusRequester.requestFocus() }
                    true
                } else {
                    // invoke returns Unit when a callback exists, so the event is consumed; with
                    // no callback the result is null and the event is not handled here.
                    onRightAtEdge?.invoke() != null
                }
            }
            .clickable(enabled = enabled, onClick = onClick)
            .focusable(enabled = enabled),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = if (selected) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
    }
}

/**
 * The when is exhaustive over Screen, so adding a Screen entry requires a branch here before the
 * code compiles.
 */
private fun drawerFocusTargetFor(screen: Screen): Screen = when (screen) {
    Screen.IPTV, Screen.IPTV_ADD_PLAYLIST -> Screen.IPTV
    Screen.MEDIATHEK,
    Screen.MEDIATHEK_ARTICLE,
    Screen.MEDIATHEK_ADD_PLAYLIST -> Screen.MEDIATHEK
    Screen.HOME -> Screen.HOME
    Screen.APPS -> Screen.APPS
    Screen.FILE_MANAGER -> Screen.FILE_MANAGER
    Screen.SETTINGS, Screen.USER_SETTINGS, Screen.DEVICE_SETTINGS -> Screen.SETTINGS
}

/**
 * Turns a numeric epoch timestamp into a dd.MM.yyyy date in the device's time zone. A blank input
 * gives an empty string and any other text is returned trimmed but otherwise unchanged.
 */
private fun formatPayUntil(value: String): String {
    val raw = value.trim()
    if (raw.isBlank()) return ""

    val timestamp = raw.toLongOrNull()
    if (timestamp != null) {
        // Zero and negative timestamps count as "no date", which hides the pay-until row.
        if (timestamp <= 0L) return ""
        // Smaller values are taken as epoch seconds, larger ones as epoch milliseconds.
        val millis = if (timestamp < 100_000_000_000L) timestamp * 1_000L else timestamp
        // If any conversion or formatting step throws, the raw trimmed string is shown instead of
        // a date.
        return try {
            Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (e: Exception) {
            raw
        }
    }

    // Non-numeric input, such as a date string that is already formatted, is shown exactly as
    // given.
    return raw
}
