/*
 * Shows a remote-control screen of device settings: a back row, a row that opens the system
 * settings, and then the settings activities that the package manager reports.
 * DeviceSettingsScreen loads those entries once with findInstalledSettingsEntries on
 * Dispatchers.Default. It then focuses the back row, or the row named by returnFocusKey when
 * focusReturnRequest is positive. Each row is a DeviceSettingsButton whose up and down handlers
 * move focus between explicit FocusRequesters. Clicks on the system and installed rows report a
 * key through onSettingsKey and then launch through openSystemDeviceSettings or
 * openInstalledSettingsEntry. All focus requests go through requestDeviceSettingsFocusSafely,
 * which turns a thrown exception into false.
 */
package eu.zallerex.tvplayer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A positive focusReturnRequest asks the screen to refocus the row named by returnFocusKey. That
 * key is "back", "system_settings" or an entry key, the same strings that onSettingsKey receives
 * when the system row or an installed row is clicked.
 */
@Composable
fun DeviceSettingsScreen(
    focusReturnRequest: Int = 0,
    returnFocusKey: String? = null,
    onSettingsKey: (String) -> Unit = {},
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val backFocusRequester = remember { FocusRequester() }
    val systemSettingsFocusRequester = remember { FocusRequester() }
    // The list starts empty and loadingSettingsApps stays true until the first load finishes, so
    // the second effect does nothing until real entries exist.
    val installedSettingsEntries = remember { mutableStateOf<List<InstalledSettingsEntry>>(emptyList()) }
    val loadingSettingsApps = remember { mutableStateOf(true) }
    // Set when this screen or any row inside it has focus; the preview key handler below uses it
    // to detect that focus was lost.
    val screenHasFocus = remember { mutableStateOf(false) }
    // -1 means no row has been focused yet; restoreFocus treats it like the back row.
    val focusedSettingIndex = remember { mutableIntStateOf(-1) }

    // Keyed on the list value, so a newly loaded list gets fresh requesters. Keys are flattened
    // component names taken from a map keyed by the same string, so no two entries share a
    // requester.
    val appFocusRequesters = remember(installedSettingsEntries.value) {
        installedSettingsEntries.value.associate { entry -> entry.key to FocusRequester() }
    }

    // List indices: 0 = back button, 1 = system settings, 2+ = installed settings entries.
    suspend fun restoreFocusForSettingsKey(key: String?): Boolean {
        // A null, unknown or unmatched key yields -1 from indexOfFirst, becomes null and returns
        // false. A key matching the third entry gives 2 + 2 = list index 4.
        val targetIndex = when (key) {
            "back" -> 0
            "system_settings" -> 1
            else -> installedSettingsEntries.value.indexOfFirst { entry -> entry.key == key }
                .takeIf { index -> index >= 0 }
                ?.plus(2)
        } ?: return false
        // Scrolling first lets the lazy item be composed and its focusRequester attached before
        // focus is requested; the short delay leaves time for that layout.
        listState.scrollToItem(targetIndex)
        delay(80)
        // Recorded before the request, so a later restoreFocus aims at the same row even if this
        // request fails.
        focusedSettingIndex.intValue = targetIndex
        val target = when (targetIndex) {
            0 -> backFocusRequester
            1 -> systemSettingsFocusRequester
            else -> installedSettingsEntries.value.getOrNull(targetIndex - 2)
                ?.key
                ?.let { key -> appFocusRequesters[key] }
        } ?: return false
        return requestDeviceSettingsFocusSafely(target)
    }

    // Maps the remembered list index back to a requester. An index of -1, or one past the end of a
    // shorter reloaded list, falls back to the back row.
    fun restoreFocus() {
        val target = when {
            focusedSettingIndex.intValue == 0 -> backFocusRequester
            focusedSettingIndex.intValue == 1 -> systemSettingsFocusRequester
            focusedSettingIndex.intValue >= 2 -> installedSettingsEntries.value
                .getOrNull(focusedSettingIndex.intValue - 2)
                ?.key
                ?.let { key -> appFocusRequesters[key] }
            else -> backFocusRequester
        } ?: backFocusRequester
        requestDeviceSettingsFocusSafely(target)
    }

    // Keyed on context, so the package scan normally runs once per time the screen enters
    // composition. The blocking package manager queries run on the Default dispatcher.
    LaunchedEffect(context) {
        installedSettingsEntries.value = withContext(Dispatchers.Default) {
            findInstalledSettingsEntries(context)
        }
        loadingSettingsApps.value = false
        // The delay gives the newly loaded rows a moment to compose before any focus request.
        delay(100)
        // The && chain short-circuits, so a scroll is attempted only when a request is pending and
        // the key is not blank; otherwise focus goes to the back row.
        val restored = focusReturnRequest > 0 &&
            !returnFocusKey.isNullOrBlank() &&
            restoreFocusForSettingsKey(returnFocusKey)
        if (!restored) {
            focusedSettingIndex.intValue = 0
            requestDeviceSettingsFocusSafely(backFocusRequester)
        }
    }

    // Runs again whenever the request counter, key, loading flag or list changes. The early return
    // keeps it idle until loading ends, and a key that cannot be resolved falls back to the last
    // remembered row.
    LaunchedEffect(focusReturnRequest, returnFocusKey, loadingSettingsApps.value, installedSettingsEntries.value) {
        if (focusReturnRequest <= 0 || loadingSettingsApps.value) return@LaunchedEffect
        delay(120)
        if (!restoreFocusForSettingsKey(returnFocusKey)) {
            restoreFocus()
        }
    }

    // The system back key goes to onBack, like clicking the back row.
    BackHandler(enabled = true) {
        onBack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusGroup()
            .onFocusChanged { focusState ->
                screenHasFocus.value = focusState.hasFocus || focusState.isFocused
            }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
                    AppState.goHome()
                    true
                } else if (
                    keyEvent.type == KeyEventType.KeyDown &&
                    keyEvent.key != Key.Menu &&
                    !screenHasFocus.value
                ) {
                    restoreFocus()
                    true
                } else {
                    false
                }
            }
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 28.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Item order must match the index scheme of restoreFocusForSettingsKey: back at 0, system
        // at 1, entries from 2. While loading, the placeholder takes index 2.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // onMoveUp returns true to consume Up, so focus cannot leave the top of the list.
            item(key = "back") {
                DeviceSettingsButton(
                    text = "Zurück zu Einstellungen",
                    subtitle = "",
                    requester = backFocusRequester,
                    iconIsBack = true,
                    onFocused = { focusedSettingIndex.intValue = 0 },
                    onMoveUp = { true },
                    onMoveDown = {
                        requestDeviceSettingsFocusSafely(systemSettingsFocusRequester)
                        true
                    },
                    onClick = onBack,
                )
            }

            // With an empty list, which includes the whole loading phase, Down from this row wraps
            // to the back row.
            item(key = "system_settings") {
                val firstAppRequester = installedSettingsEntries.value
                    .firstOrNull()
                    ?.let { entry -> appFocusRequesters[entry.key] }
                    ?: backFocusRequester

                DeviceSettingsButton(
                    text = "Systemeinstellungen öffnen",
                    subtitle = "Alle verfügbaren Entwickler- und Werkzeugeinstellungen.",
                    requester = systemSettingsFocusRequester,
                    iconIsBack = false,
                    onFocused = { focusedSettingIndex.intValue = 1 },
                    onMoveUp = {
                        requestDeviceSettingsFocusSafely(backFocusRequester)
                        true
                    },
                    onMoveDown = {
                        requestDeviceSettingsFocusSafely(firstAppRequester)
                        true
                    },
                    onClick = {
                        onSettingsKey("system_settings")
                        openSystemDeviceSettings(context)
                    },
                )
            }

            if (loadingSettingsApps.value) {
                item(key = "loading") { Text(text = "Suche nach Einstellungs-Apps ...") }
            } else {
                // previousRequester makes Up from the first entry (index 0) go to the system row.
                // onMoveDown returns false, so Down uses default focus search and stops at the
                // last entry.
                itemsIndexed(
                    items = installedSettingsEntries.value,
                    key = { _, entry -> entry.key },
                ) { index, entry ->
                    val previousRequester = installedSettingsEntries.value.getOrNull(index - 1)
                        ?.let { previous -> appFocusRequesters[previous.key] }
                        ?: systemSettingsFocusRequester
                    DeviceSettingsButton(
                        text = entry.title,
                        subtitle = entry.subtitle,
                        requester = appFocusRequesters[entry.key] ?: remember { FocusRequester() },
                        iconIsBack = false,
                        onFocused = { focusedSettingIndex.intValue = index + 2 },
                        onMoveUp = {
                            requestDeviceSettingsFocusSafely(previousRequester)
                            true
                        },
                        onMoveDown = { false },
                    ) {
                        // The key is reported before launching, so the caller has it even if the
                        // launch fails silently.
                        onSettingsKey(entry.key)
                        openInstalledSettingsEntry(context, entry)
                    }
                }
            }
        }
    }
}

/**
 * Up and Down key-downs are handed to the callbacks, and their Boolean decides whether the key is
 * consumed. Other keys, including the one that clicks, pass through unchanged.
 */
@Composable
internal fun DeviceSettingsButton(
    text: String,
    subtitle: String,
    requester: FocusRequester,
    iconIsBack: Boolean,
    onFocused: () -> Unit,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onClick: () -> Unit,
) {
    // The row is 58 dp tall without a subtitle and 76 dp with one, leaving room for its two extra
    // lines.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(if (subtitle.isBlank()) 58.dp else 76.dp)
            .focusRequester(requester)
            .onFocusChanged { focusState ->
                if (focusState.isFocused) {
                    // Fires only when the button itself gains focus, which lets the screen keep
                    // focusedSettingIndex current.
                    onFocused()
                }
            }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (keyEvent.key) {
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    else -> false
                }
            }
            .tvFocusBorder(shape = RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    ) {
        Icon(
            imageVector = if (iconIsBack) Icons.AutoMirrored.Filled.ArrowBack else Icons.Default.Settings,
            contentDescription = null,
        )
        // Padding of 7 dp on each side gives a spacer 14 dp wide between the icon and the text.
        Spacer(Modifier.padding(horizontal = 7.dp))
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                text = text,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            // A blank subtitle, as on the back row, is not drawn at all. Otherwise it shows up to
            // two lines at 78% alpha under the single-line title.
            if (subtitle.isNotBlank()) {
                androidx.compose.material3.Text(
                    text = subtitle,
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.78f),
                )
            }
        }
    }
}

/**
 * Makes two passes into one map keyed by the flattened component name, and putIfAbsent keeps the
 * first entry per key. An activity that handles several actions therefore appears once, under the
 * earliest action in settingsActions, and the first pass beats the launcher pass.
 */
internal fun findInstalledSettingsEntries(context: Context): List<InstalledSettingsEntry> {
    val pm = context.packageManager
    val entries = linkedMapOf<String, InstalledSettingsEntry>()

    val settingsActions = listOf(
        Settings.ACTION_SETTINGS to "Allgemeine Einstellungen",
        Settings.ACTION_WIRELESS_SETTINGS to "Drahtlos & Netzwerk",
        Settings.ACTION_NETWORK_OPERATOR_SETTINGS to "Mobilfunknetz",
        Settings.ACTION_WIFI_SETTINGS to "WLAN",
        Settings.ACTION_BLUETOOTH_SETTINGS to "Bluetooth",
        Settings.ACTION_DISPLAY_SETTINGS to "Anzeige",
        Settings.ACTION_SOUND_SETTINGS to "Ton",
        Settings.ACTION_APPLICATION_SETTINGS to "Apps",
        Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS to "Installierte Apps",
        Settings.ACTION_INTERNAL_STORAGE_SETTINGS to "Speicher",
        Settings.ACTION_SECURITY_SETTINGS to "Sicherheit",
        Settings.ACTION_ACCESSIBILITY_SETTINGS to "Bedienungshilfen",
    )

    settingsActions.forEach { (action, readableLabel) ->
        val activities = queryIntentActivitiesCompat(pm, Intent(action))
        activities.forEach { resolveInfo ->
            val info = resolveInfo.activityInfo ?: return@forEach
            // Disabled and non-exported activities are skipped because other apps cannot start
            // them, and this app's own activities are skipped too.
            if (!info.enabled || !info.exported || info.packageName == context.packageName) return@forEach
            val component = ComponentName(info.packageName, info.name)
            val key = component.flattenToString()
            // The activity label becomes the subtitle, and the application label is used when it
            // is blank. For example, a Wi-Fi activity shows "WLAN" over its app's name.
            val appLabel = resolveInfo.loadLabel(pm)?.toString()?.trim().orEmpty()
                .ifBlank { info.applicationInfo.loadLabel(pm).toString().trim() }
            entries.putIfAbsent(
                key,
                InstalledSettingsEntry(
                    key = key,
                    title = readableLabel,
                    subtitle = appLabel,
                    componentName = component,
                    settingsAction = action,
                ),
            )
        }
    }

    // The second pass adds launcher activities, both TV and regular, that look like settings apps
    // by name.
    val launcherIntents = listOf(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    )

    launcherIntents.forEach { intent ->
        // Flags 0: launcher activities rarely declare CATEGORY_DEFAULT, so MATCH_DEFAULT_ONLY
        // would drop them.
        val activities = pm.queryIntentActivities(intent, 0)
        activities.forEach { resolveInfo ->
            val info = resolveInfo.activityInfo ?: return@forEach
            if (!info.enabled || !info.exported || info.packageName == context.packageName) return@forEach
            val label = resolveInfo.loadLabel(pm)?.toString()?.trim().orEmpty()
            // Example: an app labelled "Device Preferences" gives search text starting "device
            // preferences", which contains "preferences" and so is included.
            val searchText = "$label ${info.packageName} ${info.name}".lowercase(Locale.ROOT)
            val looksLikeSettingsApp = listOf(
                "settings",
                "setting",
                "einstellungen",
                "preferences",
                "devicepreferences",
                "tvsettings",
                "systemui",
            ).any { marker -> searchText.contains(marker) }

            // These entries have no settingsAction, so openInstalledSettingsEntry opens them with
            // ACTION_MAIN.
            if (looksLikeSettingsApp) {
                val component = ComponentName(info.packageName, info.name)
                val key = component.flattenToString()
                entries.putIfAbsent(
                    key,
                    InstalledSettingsEntry(
                        key = key,
                        title = label.ifBlank { "Einstellungen" },
                        subtitle = "Installierte Einstellungs-App",
                        componentName = component,
                        settingsAction = null,
                    ),
                )
            }
        }
    }

    // Entries are sorted by title and then by subtitle, ignoring case, and this order sets the
    // list indices from 2 up.
    return entries.values.sortedWith(
        compareBy<InstalledSettingsEntry> { entry -> entry.title.lowercase(Locale.getDefault()) }
            .thenBy { entry -> entry.subtitle.lowercase(Locale.getDefault()) },
    )
}

/**
 * MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT for the action. The
 * suppression covers the int-flags overload, which is deprecated from API 33.
 */
private fun queryIntentActivitiesCompat(packageManager: PackageManager, intent: Intent): List<ResolveInfo> {
    @Suppress("DEPRECATION")
    return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
}

internal fun openSystemDeviceSettings(context: Context) {
    val intent = Intent(Settings.ACTION_SETTINGS)
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
    // startActivity throws.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failed launch, such as a missing activity, is swallowed, and the click does nothing.
    // A started one keeps this screen when the user comes back (MainActivity.onUserLeaveHint).
    runCatching { context.startActivity(intent) }.onSuccess { AppState.markExternalFileManagerLaunch() }
}

/**
 * The component is set explicitly, so the intent goes to exactly the activity that was found. It
 * uses the stored action, or ACTION_MAIN with the leanback launcher category for entries from the
 * launcher pass.
 */
internal fun openInstalledSettingsEntry(context: Context, entry: InstalledSettingsEntry) {
    val intent = Intent(entry.settingsAction ?: Intent.ACTION_MAIN)
        .setComponent(entry.componentName)
    if (entry.settingsAction == null) {
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
    }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // As with the system row, a failed launch is swallowed, and only a successful one is marked
    // through AppState.
    runCatching { context.startActivity(intent) }.onSuccess { AppState.markExternalFileManagerLaunch() }
}

/**
 * Returns true when requestFocus returns normally and false when it throws, for example on a
 * requester whose row is not composed. Callers use false to try a fallback row.
 */
internal fun requestDeviceSettingsFocusSafely(requester: FocusRequester): Boolean {
    return runCatching {
        requester.requestFocus()
        true
    }.getOrDefault(false)
}
