/*
 * Shows the device's launchable apps as a grid that works with a remote's D-pad, and starts the
 * one the user picks. InstalledAppsScreen loads the list once, off the main thread, through
 * loadInstalledLauncherApps. It keeps one FocusRequester per package and lays out InstalledAppCard
 * items, with the column count taken from the available width. Shared state holds the last focused
 * index and whether the focus border shows: key presses turn the border on and pointer events turn
 * it off. Focus is pulled back into the grid when focusReturnRequest changes or a key arrives
 * while the screen lacks focus, and choosing a card calls launchInstalledApp.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * focusReturnRequest works as a counter: only a positive value asks for focus to be restored, and
 * each new value runs that request again. Left on the first column calls onOpenDrawer, and the
 * system Back gesture calls onBack.
 */
@Composable
fun InstalledAppsScreen(
    focusReturnRequest: Int,
    onOpenDrawer: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val apps = remember { mutableStateOf<List<InstalledAppEntry>>(emptyList()) }
    val loadingFinished = remember { mutableStateOf(false) }
    val focusBorderVisible = remember { mutableStateOf(false) }
    // Starts at -1 for "nothing focused yet", so every reader falls back to index 0 until a card
    // reports focus.
    val focusedAppIndex = remember { mutableStateOf(-1) }
    val appsScreenHasFocus = remember { mutableStateOf(false) }
    val emptyFocusRequester = remember { FocusRequester() }
    // Keyed on the list itself, so a new app list gets a fresh map of requesters, one per package
    // name, looked up by the cards and the focus-return code.
    val focusRequesters = remember(apps.value) {
        apps.value.associate { app ->
            app.packageName to FocusRequester()
        }
    }

    // Runs once per context. loadingFinished is set only after the list arrives, so an empty list
    // before that is not taken as "no apps".
    LaunchedEffect(context) {
        apps.value = loadInstalledLauncherApps(context)
        loadingFinished.value = true
    }

    LaunchedEffect(focusReturnRequest, apps.value) {
        if (focusReturnRequest <= 0 || apps.value.isEmpty()) return@LaunchedEffect
        focusBorderVisible.value = true
        // Gives the grid time to compose its items before asking one of them for focus.
        delay(80)
        // Uses the last focused card if that index still fits the current list, otherwise the
        // first card; e.g. index 7 after the list shrank to 5 apps becomes 0.
        val fallbackIndex = focusedAppIndex.value.takeIf { it in apps.value.indices } ?: 0
        // requestFocus throws if the requester is not attached to a composed item, which can
        // happen for lazily skipped grid cells; runCatching drops that failure.
        runCatching {
            focusRequesters[apps.value[fallbackIndex].packageName]?.requestFocus()
        }
    }

    BackHandler(onBack = onBack)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusGroup()
            .onFocusChanged { appsScreenHasFocus.value = it.hasFocus || it.isFocused }
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Pointer input hides the D-pad focus border.
                    while (true) {
                        awaitPointerEvent()
                        focusBorderVisible.value = false
                    }
                }
            }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
                    // Home is consumed here, so it never reaches the focused card.
                    AppState.goHome()
                    return@onPreviewKeyEvent true
                }
                if (
                    keyEvent.type == KeyEventType.KeyDown &&
                    keyEvent.key != Key.Menu
                ) {
                    // Any key press except Menu shows the focus border again after pointer use hid
                    // it.
                    focusBorderVisible.value = true
                    // If focus has left the screen, this press only brings focus back to a card
                    // and is consumed, so it does not also move or click anything.
                    if (!appsScreenHasFocus.value && apps.value.isNotEmpty()) {
                        val fallbackIndex = focusedAppIndex.value.takeIf { it in apps.value.indices } ?: 0
                        runCatching { focusRequesters[apps.value[fallbackIndex].packageName]?.requestFocus() }
                        return@onPreviewKeyEvent true
                    }
                }
                false
            }
            .padding(horizontal = 32.dp, vertical = 24.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = stringResource(R.string.apps_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocusDisabled(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(22.dp))

            // The empty message waits for loading to finish, so it does not flash before apps
            // arrive. With nothing else to focus, it holds the focus, so Back, Left and Menu reach
            // the screen and the drawer.
            if (loadingFinished.value && apps.value.isEmpty()) {
                // Keyed on focusReturnRequest, so it runs when the empty state first appears and
                // again on each new return request.
                LaunchedEffect(focusReturnRequest) { runCatching { emptyFocusRequester.requestFocus() } }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(emptyFocusRequester)
                        .focusable(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.apps_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    val minCardWidth = 150.dp
                    val columnSpacing = 16.dp
                    // Fits as many cards of at least 150dp as the width allows, counting one gap
                    // per card. E.g. 800dp gives (800+16)/(150+16) ≈ 4.9, so 4 columns; 100dp
                    // gives 0, raised to 1.
                    val columns = ((maxWidth + columnSpacing) / (minCardWidth + columnSpacing))
                        .toInt()
                        .coerceAtLeast(1)

                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(columnSpacing)
                    ) {
                        // Keying by package name keeps each item's composition and focus tied to
                        // its app if the list changes.
                        itemsIndexed(
                            items = apps.value,
                            key = { _, app -> app.packageName }
                        ) { index, app ->
                            InstalledAppCard(
                                entry = app,
                                focusBorderVisible = focusBorderVisible.value,
                                focusRequester = focusRequesters[app.packageName],
                                leftFocusRequester = if (index % columns == 0) null else focusRequesters[apps.value[index - 1].packageName],
                                onFocused = {
                                    focusedAppIndex.value = index
                                    focusBorderVisible.value = true
                                },
                                onLeftPressed = {
                                    if (index % columns == 0) {
                                        onOpenDrawer()
                                        true
                                    } else {
                                        false
                                    }
                                },
                                onClick = {
                                    focusBorderVisible.value = true
                                    launchInstalledApp(context, app.packageName)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one app tile and reports focus, Left presses and clicks back to the caller, which owns the
 * focus and navigation state.
 */
@Composable
internal fun InstalledAppCard(
    entry: InstalledAppEntry,
    focusBorderVisible: Boolean,
    focusRequester: FocusRequester?,
    leftFocusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onLeftPressed: () -> Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)

    // Left presses are handed to onLeftPressed, which decides whether to consume them.
    Column(
        modifier = Modifier
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .fillMaxWidth()
            .height(156.dp)
            .background(MaterialTheme.colorScheme.surface, shape)
            .tvFocusBorder(focusBorderVisible, shape)
            .focusProperties {
                canFocus = true
                // Overrides the default left neighbour only when a target is given; the first
                // column keeps the default move.
                leftFocusRequester?.let { left = it }
            }
            .onFocusChanged {
                // hasFocus also covers focus held by a child, so onFocused fires either way and
                // updates the caller's focused index and border.
                if (it.hasFocus) onFocused()
            }
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) {
                    // Runs before focus moves, so returning true stops the default move left;
                    // false lets focusProperties pick the neighbour.
                    onLeftPressed()
                } else {
                    false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(14.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // icon is null when loading or converting the app icon failed; the generic Android icon
        // takes its place.
        if (entry.icon != null) {
            Image(
                bitmap = entry.icon,
                contentDescription = stringResource(R.string.apps_icon_description, entry.label),
                modifier = Modifier.size(72.dp)
            )
        } else {
            Icon(
                imageVector = Icons.Default.Android,
                contentDescription = stringResource(R.string.apps_icon_description, entry.label),
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Spacer(Modifier.height(12.dp))

        Text(
            text = entry.label,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

/**
 * Lists apps that have a leanback or a regular launcher activity, one entry per package, sorted by
 * label. The work runs on Dispatchers.Default, so the caller's coroutine only waits for the
 * result.
 */
private suspend fun loadInstalledLauncherApps(context: Context): List<InstalledAppEntry> {
    return withContext(Dispatchers.Default) {
        val packageManager = context.packageManager
        val leanbackIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        }
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // Leanback results come first, so distinctBy keeps the leanback activity for packages that
        // declare both categories. Flags 0: launcher activities rarely declare CATEGORY_DEFAULT.
        val resolveInfos = buildList {
            // queryIntentActivities returns activities that match the intent's action and
            // category.
            addAll(packageManager.queryIntentActivities(leanbackIntent, 0))
            addAll(packageManager.queryIntentActivities(launcherIntent, 0))
        }

        val collator = Collator.getInstance(Locale.getDefault())
        resolveInfos
            .distinctBy { it.activityInfo.packageName }
            .mapNotNull { resolveInfo ->
                val packageName = resolveInfo.activityInfo.packageName.trim()
                // Drops packages with a blank name and this app itself, so the screen never lists
                // the player.
                if (packageName.isBlank() || packageName == context.packageName) return@mapNotNull null

                // Falls back to the package name when an app has no usable label, so every card
                // has text.
                val label = resolveInfo.loadLabel(packageManager)?.toString()?.trim().orEmpty()
                    .ifBlank { packageName }
                // A failure while loading or drawing one icon leaves that icon null instead of
                // dropping the app or failing the whole list.
                val icon = runCatching {
                    resolveInfo.loadIcon(packageManager).toImageBitmap()
                }.getOrNull()

                InstalledAppEntry(
                    packageName = packageName,
                    label = label,
                    icon = icon
                )
            }
            .sortedWith { a, b -> collator.compare(a.label, b.label) }
    }
}

/**
 * Tries the leanback launch intent first and falls back to the regular one. Either a missing
 * intent or a failed start shows the same short toast.
 */
internal fun launchInstalledApp(context: Context, packageName: String) {
    val packageManager = context.packageManager
    val launchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName)
        ?: packageManager.getLaunchIntentForPackage(packageName)

    if (launchIntent == null) {
        Toast.makeText(context, context.getString(R.string.apps_launch_failed), Toast.LENGTH_SHORT).show()
        return
    }

    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity. The
        // mark after it runs only if startActivity did not throw.
        context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Coming back from the app returns to this screen (MainActivity.onUserLeaveHint).
        AppState.markExternalFileManagerLaunch()
    }.onFailure {
        Toast.makeText(context, context.getString(R.string.apps_launch_failed), Toast.LENGTH_SHORT).show()
    }
}

private fun Drawable.toImageBitmap(): ImageBitmap {
    // Drawables with no intrinsic size report -1, as a ColorDrawable does, so 96 pixels is used
    // for that side instead.
    val width = intrinsicWidth.takeIf { it > 0 } ?: 96
    val height = intrinsicHeight.takeIf { it > 0 } ?: 96
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Setting bounds to the whole canvas makes the drawable fill the bitmap; without bounds it
    // would draw into an empty rectangle.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap.asImageBitmap()
}
