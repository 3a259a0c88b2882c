/*
 * A remote-driven file browser for TV in Compose: it first obtains storage access, then loads
 * either the list of storage roots or one directory's entries through FileManagerRepository on the
 * IO dispatcher. State lives in remembered values in FileManagerScreen. refreshVersion is a
 * counter whose every increment reloads the current view, and the pending focus index, offset and
 * path are one-shot targets that the restore effect consumes after each load. Opening a folder
 * pushes a FileManagerDirectorySnapshot onto history, and back pops it to restore the folder, its
 * scroll position and its focus. Videos play in an overlay player built from the folder's playable
 * files, while images, APKs and other files go to the repository and fall back to a toast. Focus
 * highlighting is drawn only while hasVisibleFocus is set: remote keys turn it on and any pointer
 * event turns it off.
 */
package eu.zallerex.tvplayer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import eu.zallerex.tvplayer.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A positive focusReturnRequest, and each later change to it, makes the screen show focus again;
 * the value is also passed on to the video player. onOpenDrawer runs only when back is pressed on
 * the storage selection with no history. onPlayerModeChanged reports whether the video overlay is
 * showing, and it reports false when the screen leaves composition.
 */
@Composable
fun FileManagerScreen(
    focusReturnRequest: Int = 0,
    onOpenDrawer: () -> Unit,
    onPlayerModeChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Rebuilt only when the context changes, and built from the application context rather than
    // the composable's context.
    val repository = remember(context) { FileManagerRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val backRequester = remember { FocusRequester() }
    // Requesters are created lazily with getOrPut, under the root id here and under the absolute
    // path below. The rows and the focus-restoring code therefore reach the same FocusRequester
    // instance for the same item.
    val rootRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    val entryRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // A stack of the folders above the current one. Opening a subfolder pushes onto it,
    // navigateBack pops from it, and openRoot clears it.
    val history = remember { mutableStateListOf<FileManagerDirectorySnapshot>() }
    val listState = rememberLazyListState()

    var storageRoots by remember { mutableStateOf<List<FileManagerStorageRoot>>(emptyList()) }
    var currentRoot by remember { mutableStateOf<FileManagerStorageRoot?>(null) }
    var currentPath by remember { mutableStateOf("") }
    var entries by remember { mutableStateOf<List<FileManagerEntry>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf(false) }
    // Seeded from the repository and re-read after either permission launcher returns and on every
    // resume.
    var hasStorageAccess by remember { mutableStateOf(repository.hasRequiredStorageAccess()) }
    // Saveable, so the automatic request made on first entry is not repeated after the activity is
    // recreated.
    var permissionRequested by rememberSaveable { mutableStateOf(false) }
    // Each load key reloads when it changes. Bumping this counter therefore forces a reload even
    // when root and path stay the same, for example after a permission grant or on resume.
    val refreshVersion = remember { mutableIntStateOf(0) }
    // Drives every focus highlight on the screen. requestVisibleFocus sets it, and the pointer
    // handler on the outer Box clears it.
    var hasVisibleFocus by remember { mutableStateOf(false) }
    var lastFocusedRootId by remember { mutableStateOf<String?>(null) }
    var lastFocusedPath by remember { mutableStateOf<String?>(null) }
    // These three pending values are read once by the restore effect, which resets them to 0, 0
    // and null whether or not focusing succeeds.
    val pendingFocusListIndex = remember { mutableIntStateOf(0) }
    val pendingFocusListOffset = remember { mutableIntStateOf(0) }
    var pendingFocusPath by remember { mutableStateOf<String?>(null) }
    // An APK whose install was held back for the install-unknown-apps permission. It is opened on
    // the next resume that finds the permission granted.
    var pendingApkEntry by remember { mutableStateOf<FileManagerEntry?>(null) }
    // While this is non-null the player overlay is shown, the BackHandler is off and the outer key
    // handler passes every key except Home through.
    var activeVideoPlaylist by remember { mutableStateOf<FileManagerVideoPlaylist?>(null) }

    // Both launchers react the same way: they clear the external-launch mark, re-read the access
    // state and bump refreshVersion so the view reloads.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        AppState.cancelExternalFileManagerLaunch()
        hasStorageAccess = repository.hasRequiredStorageAccess()
        refreshVersion.intValue += 1
    }

    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        AppState.cancelExternalFileManagerLaunch()
        hasStorageAccess = repository.hasRequiredStorageAccess()
        refreshVersion.intValue += 1
    }

    // The observer is removed and re-added whenever the lifecycle owner, the access flag or the
    // pending APK changes.
    DisposableEffect(lifecycleOwner, hasStorageAccess, pendingApkEntry) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Any return to the screen clears the external-launch mark set in
                // requestStorageAccess.
                AppState.cancelExternalFileManagerLaunch()
                val granted = repository.hasRequiredStorageAccess()
                // A reload happens when access has changed, or on every resume while access is
                // granted. For example, if access is still missing nothing reloads; if access is
                // granted, each resume reloads and picks up changes made outside the app.
                if (granted != hasStorageAccess || granted) {
                    hasStorageAccess = granted
                    // Inside a folder, the current scroll position and last focused path become
                    // the pending focus targets, so the reload lands where the user was.
                    if (currentRoot != null) {
                        pendingFocusListIndex.intValue = listState.firstVisibleItemIndex
                        pendingFocusListOffset.intValue = listState.firstVisibleItemScrollOffset
                        pendingFocusPath = lastFocusedPath
                    }
                    refreshVersion.intValue += 1
                }
                val apkEntry = pendingApkEntry
                // The pending APK is retried only once the install permission is present. It is
                // cleared before opening, so a failed open shows the toast once instead of on
                // every later resume.
                if (apkEntry != null && repository.hasPackageInstallAccess()) {
                    pendingApkEntry = null
                    val started = repository.openApk(apkEntry)
                    if (!started) {
                        Toast.makeText(context, R.string.file_manager_no_installer, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs once when the screen enters composition. The saveable permissionRequested flag keeps it
    // from asking again after recreation.
    LaunchedEffect(Unit) {
        if (!hasStorageAccess && !permissionRequested) {
            requestStorageAccess(repository, settingsLauncher, context, permissionLauncher) { permissionRequested = it }
        }
    }

    // A change to any key cancels the running load and starts a new one; the ensureActive calls
    // below keep the cancelled load from writing results.
    LaunchedEffect(hasStorageAccess, refreshVersion.intValue, currentRoot?.id, currentPath) {
        // Without access, both lists are emptied and loading stops, so the permission content is
        // what gets shown.
        if (!hasStorageAccess) {
            storageRoots = emptyList()
            entries = emptyList()
            isLoading = false
            loadError = false
            return@LaunchedEffect
        }
        isLoading = true
        loadError = false
        val root = currentRoot
        if (root == null) {
            // With no root selected the storage roots are loaded; otherwise the entries of
            // currentPath under the root are. A failure leaves an empty list and sets loadError.
            val result = runCatching { withContext(Dispatchers.IO) { loadStorageRoots(repository) } }
            // runCatching also catches the cancellation of a load that a newer one replaced; that
            // one must not overwrite the newer result.
            ensureActive()
            storageRoots = result.getOrElse { emptyList() }
            loadError = result.isFailure
        } else {
            val result = runCatching { withContext(Dispatchers.IO) { loadDirectoryEntries(repository, root, currentPath) } }
            ensureActive()
            entries = result.getOrElse { emptyList() }
            loadError = result.isFailure
        }
        // Cleared only after the results are stored, so the restore effect below sees the new
        // lists as soon as it resumes.
        isLoading = false
    }

    // Restores the scroll position and focus once a root list or directory has been loaded.
    LaunchedEffect(isLoading, currentRoot?.id, currentPath, entries, storageRoots) {
        // Waits for the load: a fast one (an empty folder) can start and end between two frames.
        snapshotFlow { isLoading }.first { !it }

        // On the storage selection, the root focused last gets focus, or the first root if that
        // one is gone. The short wait gives the rows from this state change time to be laid out,
        // and runCatching absorbs a requester that is not attached yet.
        if (currentRoot == null) {
            val focusedRoot = storageRoots.firstOrNull { it.id == lastFocusedRootId }
                ?: storageRoots.firstOrNull()
            delay(60)
            if (focusedRoot != null) {
                rootRequesters.getOrPut(focusedRoot.id) { FocusRequester() }.let { requester ->
                    runCatching { requester.requestFocus() }
                }
            }
            return@LaunchedEffect
        }

        // The saved index is clamped into the list. For example, with 5 entries a saved index of 9
        // becomes 4; with no entries lastIndex is -1, which is raised to 0.
        val targetIndex = pendingFocusListIndex.intValue.coerceIn(0, entries.lastIndex.coerceAtLeast(0))
        if (entries.isNotEmpty()) {
            // Scrolling first brings the target row into composition, so its requester is attached
            // before focus is requested.
            runCatching { listState.scrollToItem(targetIndex, pendingFocusListOffset.intValue.coerceAtLeast(0)) }
        }

        delay(70)
        // A saved path wins over the index. After going back, this is the folder that had been
        // opened, found wherever it now sits; if that path is gone, the row at the clamped index
        // is used.
        val focusedEntry = pendingFocusPath?.let { path -> entries.firstOrNull { it.absolutePath == path } }
            ?: entries.getOrNull(targetIndex)
        if (focusedEntry != null) {
            val requester = entryRequesters.getOrPut(focusedEntry.absolutePath) { FocusRequester() }
            val moved = runCatching { requester.requestFocus() }
            // Once focus has moved, all pending targets are cleared so later reloads do not jump
            // back to this position.
            if (moved.isSuccess) {
                pendingFocusPath = null
                pendingFocusListIndex.intValue = 0
                pendingFocusListOffset.intValue = 0
                return@LaunchedEffect
            }
        }
        // No row could take focus, as happens in an empty or unreadable folder, so the back button
        // receives it; the pending targets are cleared in this case too.
        runCatching { backRequester.requestFocus() }
        pendingFocusPath = null
        pendingFocusListIndex.intValue = 0
        pendingFocusListOffset.intValue = 0
    }

    // Only values above 0 act, so the default of 0 never pulls focus.
    LaunchedEffect(focusReturnRequest) {
        if (focusReturnRequest > 0) {
            requestVisibleFocus(scope, { hasVisibleFocus = it }, currentRoot, storageRoots, lastFocusedRootId, rootRequesters, entries, lastFocusedPath, entryRequesters, backRequester)
        }
    }

    // Keyed on the boolean, so the host is told only when the player appears or disappears, not
    // when the playlist object changes.
    LaunchedEffect(activeVideoPlaylist != null) {
        onPlayerModeChanged(activeVideoPlaylist != null)
    }

    // Makes sure the host leaves player mode even if the screen is removed while a video is
    // showing.
    DisposableEffect(Unit) {
        onDispose { onPlayerModeChanged(false) }
    }

    // Back has three levels. With history, it pops to the parent folder and restores its saved
    // scroll and focused entry. With no history but a root open, it returns to the storage
    // selection. On the storage selection, it opens the drawer.
    fun navigateBack() {
        if (history.isNotEmpty()) {
            val previous = history.removeAt(history.lastIndex)
            currentRoot = previous.root
            currentPath = previous.path
            pendingFocusListIndex.intValue = previous.listIndex
            pendingFocusListOffset.intValue = previous.listOffset
            pendingFocusPath = previous.lastFocusedPath
            // Bumped so the parent folder reloads even if its path equals a key value the load
            // effect already holds.
            refreshVersion.intValue += 1
            scope.launch {
                requestVisibleFocus(scope, { hasVisibleFocus = it }, currentRoot, storageRoots, lastFocusedRootId, rootRequesters, entries, previous.lastFocusedPath, entryRequesters, backRequester)
            }
        } else if (currentRoot != null) {
            // Leaving a root drops every pending target, so the restore effect focuses the root
            // that was last focused.
            currentRoot = null
            currentPath = ""
            pendingFocusListIndex.intValue = 0
            pendingFocusListOffset.intValue = 0
            pendingFocusPath = null
            refreshVersion.intValue += 1
            scope.launch {
                requestVisibleFocus(scope, { hasVisibleFocus = it }, currentRoot, storageRoots, lastFocusedRootId, rootRequesters, entries, lastFocusedPath, entryRequesters, backRequester)
            }
        } else {
            onOpenDrawer()
        }
    }

    // Disabled while the player overlay is showing, so back presses reach the player instead.
    BackHandler(enabled = activeVideoPlaylist == null) {
        navigateBack()
    }

    // Copied into a local so the smart cast to non-null holds in the branches below.
    val root = currentRoot
    val currentPathLabel = if (root == null) {
        stringResource(R.string.file_manager_storage_selection_path)
    } else {
        buildFileManagerDisplayPath(root, currentPath)
    }

    // The outer Box is itself focusable. When a touch hides focus, focus is parked here so no row
    // keeps a hidden focus.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Home) {
                    AppState.goHome()
                    true
                } else if (activeVideoPlaylist != null) {
                    false
                } else if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    navigateBack()
                    true
                } else if (event.type == KeyEventType.KeyDown && !hasVisibleFocus && isFileManagerRemoteKey(event.key)) {
                    requestVisibleFocus(scope, { hasVisibleFocus = it }, currentRoot, storageRoots, lastFocusedRootId, rootRequesters, entries, lastFocusedPath, entryRequesters, backRequester)
                    true
                } else {
                    false
                }
            }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial)
                        if (hasVisibleFocus) {
                            hasVisibleFocus = false
                            scope.launch { runCatching { focusRequester.requestFocus() } }
                        }
                    }
                }
            },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 18.dp),
        ) {
            // Down from the back button targets the first root or the first entry. It returns
            // false when that list is empty, which leaves the key unconsumed.
            FileManagerPathBar(
                text = currentPathLabel,
                backFocusRequester = backRequester,
                hasVisibleFocus = hasVisibleFocus,
                onBack = { navigateBack() },
                onMoveDown = {
                    val target = if (root == null) {
                        storageRoots.firstOrNull()?.let { rootRequesters.getOrPut(it.id) { FocusRequester() } }
                    } else {
                        entries.firstOrNull()?.let { entryRequesters.getOrPut(it.absolutePath) { FocusRequester() } }
                    }
                    target != null && runCatching { target.requestFocus() }.isSuccess
                },
            )

            Spacer(Modifier.height(14.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, AppTheme.colors.border, RoundedCornerShape(18.dp))
                    .padding(horizontal = 22.dp, vertical = 18.dp),
            ) {
                // The branch order decides what is shown. Missing permission beats loading, which
                // beats the root selection, which beats the error. A failed root load therefore
                // shows the storage selection with an empty list, which renders the no-storage
                // message rather than the read error.
                when {
                    !hasStorageAccess -> FileManagerPermissionContent(hasVisibleFocus) {
                        requestStorageAccess(repository, settingsLauncher, context, permissionLauncher) { permissionRequested = it }
                    }
                    isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    root == null -> FileManagerStorageSelection(
                        roots = storageRoots,
                        focusRequesters = rootRequesters,
                        hasVisibleFocus = hasVisibleFocus,
                        onFocus = { lastFocusedRootId = it.id },
                        onFocusBack = { runCatching { backRequester.requestFocus() }.isSuccess },
                        onOpen = { selectedRoot ->
                            openRoot(history, { currentRoot = it }, { currentPath = it }, { lastFocusedRootId = it }, { lastFocusedPath = it }, { pendingFocusPath = it }, pendingFocusListIndex, pendingFocusListOffset, refreshVersion, selectedRoot)
                        },
                    )
                    // Only reached inside a folder, because the root == null branch above handles
                    // the storage selection.
                    loadError -> FileManagerMessage(stringResource(R.string.file_manager_read_error))
                    entries.isEmpty() -> FileManagerMessage(stringResource(R.string.file_manager_empty_folder))
                    else -> BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(end = 10.dp),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rows are keyed by absolute path, so each row keeps its
                            // FocusRequester and its state when the list changes.
                            itemsIndexed(entries, key = { _, entry -> entry.absolutePath }) { index, entry ->
                                FileManagerEntryRow(
                                    entry = entry,
                                    focusRequester = entryRequesters.getOrPut(entry.absolutePath) { FocusRequester() },
                                    hasVisibleFocus = hasVisibleFocus,
                                    onFocus = { lastFocusedPath = it.absolutePath },
                                    onOpen = { selectedEntry ->
                                        if (selectedEntry.isDirectory) {
                                            // The snapshot keeps the folder being left, the index
                                            // of the row that was opened and the opened folder's
                                            // path, which navigateBack uses to focus that folder
                                            // again. currentRoot cannot be null here, because
                                            // entry rows are only shown when a root is open.
                                            history += FileManagerDirectorySnapshot(
                                                root = currentRoot!!,
                                                path = currentPath,
                                                listIndex = index,
                                                listOffset = 0,
                                                lastFocusedPath = selectedEntry.absolutePath,
                                            )
                                            // The path change alone restarts the load; the refresh
                                            // bump also reloads if the same path is opened again.
                                            currentPath = selectedEntry.absolutePath
                                            refreshVersion.intValue += 1
                                        } else if (selectedEntry.isImage || selectedEntry.isVideo) {
                                            if (selectedEntry.isVideo) {
                                                // The playlist holds the current folder's playable
                                                // entries. If that list is empty, only the chosen
                                                // file plays, and a start index that is not found
                                                // (-1) is raised to 0.
                                                val videoEntries = mediathekPlayableFileEntries(entries)
                                                activeVideoPlaylist = FileManagerVideoPlaylist(
                                                    entries = videoEntries.ifEmpty { listOf(selectedEntry) },
                                                    startIndex = videoEntries.indexOfFirst { it.absolutePath == selectedEntry.absolutePath }.coerceAtLeast(0),
                                                )
                                            } else if (!repository.openImage(selectedEntry)) {
                                                Toast.makeText(context, R.string.file_manager_no_image_viewer, Toast.LENGTH_LONG).show()
                                            }
                                        } else if (selectedEntry.isApk) {
                                            // If the installer cannot be opened right away, an APK
                                            // on the external SD without install permission
                                            // triggers a permission request. The entry is stored
                                            // for the resume observer to open later, and a hint is
                                            // shown. Any other failure shows a no-installer
                                            // message.
                                            val openedImmediately = repository.openApk(selectedEntry)
                                            if (!openedImmediately) {
                                                if (selectedEntry.isExternalSd && !repository.hasPackageInstallAccess()) {
                                                    repository.requestPackageInstallPermission()
                                                    pendingApkEntry = selectedEntry
                                                    Toast.makeText(context, R.string.file_manager_install_permission_message, Toast.LENGTH_LONG).show()
                                                } else {
                                                    Toast.makeText(context, R.string.file_manager_no_installer, Toast.LENGTH_LONG).show()
                                                }
                                            }
                                        } else if (!repository.openOtherFile(selectedEntry)) {
                                            Toast.makeText(context, R.string.file_manager_no_matching_app, Toast.LENGTH_LONG).show()
                                        }
                                    },
                                )
                            }
                        }
                        // The scrollbar is drawn only when some entries are off screen. Example:
                        // with 50 entries and 10 visible, the thumb takes 0.2 of the height and 40
                        // items can scroll, so a first visible index of 20 puts the thumb halfway
                        // down its travel. With 200 entries and 10 visible, the fraction of 0.05
                        // is raised to the 0.08 minimum.
                        val visibleCount = listState.layoutInfo.visibleItemsInfo.size
                        if (visibleCount > 0 && entries.size > visibleCount) {
                            val thumbFraction = (visibleCount.toFloat() / entries.size).coerceIn(0.08f, 1f)
                            // travelHeight is the room the thumb can move through, so a
                            // scrollFraction of 1 puts its bottom edge at the bottom of the track.
                            val thumbHeight = maxHeight * thumbFraction
                            val travelHeight = maxHeight - thumbHeight
                            val scrollableItems = (entries.size - visibleCount).coerceAtLeast(1)
                            val scrollFraction = (listState.firstVisibleItemIndex.toFloat() / scrollableItems).coerceIn(0f, 1f)
                            Box(modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(4.dp).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.14f), RoundedCornerShape(2.dp)))
                            Box(modifier = Modifier.align(Alignment.TopEnd).offset(y = travelHeight * scrollFraction).width(4.dp).height(thumbHeight).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)))
                        }
                    }
                }
            }
        }

        // Drawn last inside the outer Box, so it covers the list. Closing it clears the playlist,
        // which turns the BackHandler back on and reports player mode as off, and then shows focus
        // on the last focused entry.
        activeVideoPlaylist?.let { playlist ->
            MediathekLocalVideoPlayer(
                playlist.entries,
                playlist.startIndex,
                focusReturnRequest,
            ) {
                activeVideoPlaylist = null
                scope.launch {
                    requestVisibleFocus(
                        scope,
                        { hasVisibleFocus = it },
                        currentRoot,
                        storageRoots,
                        lastFocusedRootId,
                        rootRequesters,
                        entries,
                        lastFocusedPath,
                        entryRequesters,
                        backRequester,
                    )
                }
            }
        }
    }
}

/**
 * The top bar holds a round back button and the current location. Center or Enter on the button
 * runs onBack. For Down, the result of onMoveDown decides whether the key is consumed. The
 * button's colours follow hasVisibleFocus, not the button's own focus state.
 */
@Composable
private fun FileManagerPathBar(
    text: String,
    backFocusRequester: FocusRequester,
    hasVisibleFocus: Boolean,
    onBack: () -> Unit,
    onMoveDown: () -> Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, AppTheme.colors.border, RoundedCornerShape(18.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(
            modifier = Modifier
                .focusRequester(backFocusRequester)
                .size(40.dp)
                .clip(CircleShape)
                .background(if (hasVisibleFocus) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                .focusable()
                .onPreviewKeyEvent { keyEvent ->
                    if (
                        keyEvent.type == KeyEventType.KeyDown &&
                        (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter)
                    ) {
                        onBack()
                        true
                    } else if (
                        keyEvent.type == KeyEventType.KeyDown &&
                        keyEvent.key == Key.DirectionDown
                    ) {
                        onMoveDown()
                    } else {
                        false
                    }
                }
                .clickable { onBack() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "✕",
                color = if (hasVisibleFocus) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun FileManagerMessage(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun FileManagerPermissionContent(
    hasVisibleFocus: Boolean,
    onRequest: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.file_manager_permission_explanation),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (hasVisibleFocus) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                .focusable()
                .clickable(onClick = onRequest)
                .padding(horizontal = 18.dp, vertical = 10.dp),
        ) {
            Text(
                text = stringResource(R.string.file_manager_grant_access),
                color = if (hasVisibleFocus) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// The root's name followed by the path inside it, e.g. "Interner Speicher / Movies / 2024".
private fun buildFileManagerDisplayPath(root: FileManagerStorageRoot, currentPath: String): String {
    // If the path does not start with the root's path, removePrefix leaves it unchanged and the
    // whole path is shown after the root name. When currentPath equals the root's path, relative
    // is empty and only the root name is shown.
    val relative = currentPath.removePrefix(root.absolutePath).trim('/')
    return if (relative.isEmpty()) root.displayName else "${root.displayName} / ${relative.replace("/", " / ")}"
}

// D-pad and confirm keys: the first one only shows focus.
private fun isFileManagerRemoteKey(key: Key): Boolean =
    key == Key.DirectionUp || key == Key.DirectionDown || key == Key.DirectionLeft ||
        key == Key.DirectionRight || key == Key.DirectionCenter || key == Key.Enter

// Uses the all-files access screen on Android 11+, the runtime read permission below that.
private fun requestStorageAccess(
    repository: FileManagerRepository,
    manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    readStoragePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    storageAccessRequested: (Boolean) -> Unit
) {
    // The flag is set before launching, so a failed attempt still counts as asked and is not
    // repeated automatically.
    storageAccessRequested(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val intent = repository.storagePermissionIntent()
        if (intent != null) {
            // Marked before launch; both launcher callbacks and the ON_RESUME observer clear the
            // mark again.
            AppState.markExternalFileManagerLaunch()
            manageStorageLauncher.launch(intent)
        } else {
            Toast.makeText(
                context,
                R.string.file_manager_storage_permission_unavailable,
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        // Its result arrives in the permission launcher's callback, which re-reads access and
        // reloads.
        readStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}

// Moves focus to the last focused root or entry (or the first one), falling back to the back button.
private fun requestVisibleFocus(
    scope: CoroutineScope,
    keyboardNavigationActive: (Boolean) -> Unit,
    currentRoot: FileManagerStorageRoot?,
    storageRoots: List<FileManagerStorageRoot>,
    lastFocusedRootId: String?,
    rootFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    entries: List<FileManagerEntry>,
    lastFocusedEntryPath: String?,
    entryFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    backFocusRequester: FocusRequester
) {
    // The highlight turns on at once. The focus move waits 50 ms in a coroutine and uses the lists
    // and last-focused values passed in at call time, trying the remembered item first, then the
    // first item, then the back button.
    keyboardNavigationActive(true)
    scope.launch {
        delay(50)
        val root = currentRoot
        if (root == null) {
            val targetRoot = storageRoots.firstOrNull { it.id == lastFocusedRootId }
                ?: storageRoots.firstOrNull()
            if (targetRoot != null) {
                val requester = rootFocusRequesters.getOrPut(targetRoot.id) { FocusRequester() }
                if (runCatching { requester.requestFocus() }.isSuccess) return@launch
            }
        } else if (entries.isNotEmpty()) {
            val targetEntry = entries.firstOrNull { it.absolutePath == lastFocusedEntryPath }
                ?: entries.firstOrNull()
            if (targetEntry != null) {
                val requester = entryFocusRequesters.getOrPut(targetEntry.absolutePath) { FocusRequester() }
                if (runCatching { requester.requestFocus() }.isSuccess) return@launch
            }
        }
        runCatching { backFocusRequester.requestFocus() }
    }
}

/**
 * Selecting a root starts fresh. History is cleared, so back from the root's top level goes to the
 * storage selection. The last focused entry and all pending targets are reset, so the first entry
 * of the root gets focus after the load. The root id is remembered for when the user comes back to
 * the selection.
 */
private fun openRoot(
    directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    currentRoot: (FileManagerStorageRoot?) -> Unit,
    currentPath: (String) -> Unit,
    lastFocusedRootId: (String?) -> Unit,
    lastFocusedEntryPath: (String?) -> Unit,
    selectedEntryPath: (String?) -> Unit,
    pendingScrollIndex: MutableIntState,
    pendingScrollOffset: MutableIntState,
    directoryLoadToken: MutableIntState,
    root: FileManagerStorageRoot
) {
    currentRoot(root)
    currentPath(root.absolutePath)
    directoryHistory.clear()
    lastFocusedRootId(root.id)
    lastFocusedEntryPath(null)
    selectedEntryPath(null)
    pendingScrollIndex.intValue = 0
    pendingScrollOffset.intValue = 0
    // Bumping the token triggers a reload of the directory entries.
    directoryLoadToken.intValue = directoryLoadToken.intValue + 1
}

/**
 * A thin pass-through that the load effect calls on Dispatchers.IO; any exception it throws is
 * caught there and turned into loadError.
 */
internal suspend fun loadStorageRoots(
    repository: FileManagerRepository
): List<FileManagerStorageRoot> = repository.loadStorageRoots()

/**
 * Like loadStorageRoots, this is called on Dispatchers.IO by the load effect, with currentPath as
 * the folder to list.
 */
internal suspend fun loadDirectoryEntries(
    repository: FileManagerRepository,
    root: FileManagerStorageRoot,
    currentDirectoryPath: String?
): List<FileManagerEntry> = repository.listDirectory(root, currentDirectoryPath)

/**
 * An empty list shows the no-storage message. Otherwise each root row shares its requester through
 * focusRequesters. Up from the first row and Left on any row both go to onFocusBack, which is the
 * back button.
 */
@Composable
private fun FileManagerStorageSelection(
    roots: List<FileManagerStorageRoot>,
    focusRequesters: MutableMap<String, FocusRequester>,
    hasVisibleFocus: Boolean,
    onFocus: (FileManagerStorageRoot) -> Unit,
    onFocusBack: () -> Boolean,
    onOpen: (FileManagerStorageRoot) -> Unit
) {
    if (roots.isEmpty()) {
        FileManagerMessage(stringResource(R.string.file_manager_no_storage))
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        roots.forEachIndexed { index, root ->
            val requester = focusRequesters.getOrPut(root.id) { FocusRequester() }
            // The when covers all three storage types, so every root gets an icon.
            val storage = when (root.type) {
                FileManagerStorageType.INTERNAL -> Icons.Default.Storage
                FileManagerStorageType.USB -> Icons.Default.Usb
                FileManagerStorageType.SD_CARD -> Icons.Default.SdStorage
            }
            FileManagerStorageRow(
                root,
                storage,
                requester,
                hasVisibleFocus,
                { onFocus(root) },
                { moveFocusToPreviousRoot(index, onFocusBack, roots, focusRequesters) },
                // Move focus to the row below, if there is one.
                { moveFocusToNextRoot(roots, index, focusRequesters) },
                onFocusBack,
                { onOpen(root) }
            )
        }
    }
}

// The focus-aware row that draws one storage root, with its icon,
// name and free-space line, and the two helpers that move focus between roots.

private fun moveFocusToPreviousRoot(
    index: Int,
    onMoveUpFromFirst: () -> Boolean,
    roots: List<FileManagerStorageRoot>,
    focusRequesters: Map<String, FocusRequester>,
): Boolean {
    // From the first row, Up is handed to the caller. Otherwise the previous root's requester is
    // only looked up, never created, and a missing one returns false so the key is not consumed.
    if (index == 0) {
        return onMoveUpFromFirst()
    }
    val previousRoot = roots.getOrNull(index - 1) ?: return false
    val requester = focusRequesters[previousRoot.id] ?: return false
    return runCatching { requester.requestFocus() }.isSuccess
}

private fun moveFocusToNextRoot(
    roots: List<FileManagerStorageRoot>,
    index: Int,
    focusRequesters: Map<String, FocusRequester>,
): Boolean {
    // On the last row there is no next root, so this returns false and the Down key is left
    // unconsumed.
    val nextRoot = roots.getOrNull(index + 1) ?: return false
    val requester = focusRequesters[nextRoot.id] ?: return false
    return runCatching { requester.requestFocus() }.isSuccess
}

/**
 * selected is the screen-wide visible-focus flag passed to tvFocusBorder. Gaining focus reports
 * the row through onFocused, and Right opens the root like a click.
 */
@Composable
private fun FileManagerStorageRow(
    root: FileManagerStorageRoot,
    vector: ImageVector,
    requester: FocusRequester,
    selected: Boolean,
    onFocused: () -> Unit,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onMoveLeft: () -> Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .focusRequester(requester)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .tvFocusBorder(selected, shape = RoundedCornerShape(16.dp))
            .onFocusChanged { state -> if (state.isFocused) onFocused() }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Up, Down and Left return their callback's result, so a false result lets the
                // default focus search handle the key.
                when (event.key) {
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    Key.DirectionLeft -> onMoveLeft()
                    Key.DirectionRight -> {
                        onClick()
                        true
                    }
                    else -> false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = root.displayName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The free and total line is left out when the total size is 0, since there would be
            // no space figure to show.
            if (root.totalBytes > 0L) {
                val spaceLine = stringResource(
                    R.string.file_manager_storage_free,
                    Formatter.formatFileSize(LocalContext.current, root.availableBytes),
                    Formatter.formatFileSize(LocalContext.current, root.totalBytes),
                )
                Text(
                    text = spaceLine,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

// One row of the file manager list: a type icon, the entry name and, for files, the size.
// D-pad up/down/left go to the given callbacks; right opens the entry like a click.
@Composable
private fun FileManagerEntryRow(
    entry: FileManagerEntry,
    focusRequester: FocusRequester,
    hasVisibleFocus: Boolean,
    onFocus: (FileManagerEntry) -> Unit,
    onOpen: (FileManagerEntry) -> Unit,
    onMoveUp: () -> Boolean = { false },
    onMoveDown: () -> Boolean = { false },
    onMoveLeft: () -> Boolean = { false },
) {
    // Every entry type maps to one icon; unrecognised files use the generic file icon.
    val icon = when (entry.type) {
        FileManagerEntryType.DIRECTORY -> Icons.Default.Folder
        FileManagerEntryType.VIDEO -> Icons.Default.Movie
        FileManagerEntryType.APK -> Icons.Default.Android
        FileManagerEntryType.IMAGE -> Icons.Default.Image
        FileManagerEntryType.OTHER -> Icons.Default.InsertDriveFile
    }
    val shape = RoundedCornerShape(14.dp)
    // In the list these rows are built without move callbacks, so Up, Down and Left return false
    // and the LazyColumn's default focus search moves between rows. Gaining focus reports the
    // entry so its path can be restored later.
    val rowModifier = Modifier
        .fillMaxWidth()
        .height(58.dp)
        .focusRequester(focusRequester)
        .clip(shape)
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .tvFocusBorder(hasVisibleFocus, shape = shape)
        .onFocusChanged { if (it.isFocused) onFocus(entry) }
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) {
                false
            } else {
                when (event.key) {
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    Key.DirectionLeft -> onMoveLeft()
                    // onOpen returns Unit, so the let turns it into true and the press is
                    // consumed instead of also moving focus right.
                    Key.DirectionRight -> onOpen(entry).let { true }
                    else -> false
                }
            }
        }
        .clickable { onOpen(entry) }
        .focusable()
        .padding(horizontal = 16.dp)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(entry.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = if (entry.isDirectory) FontWeight.SemiBold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Folders show no size line; file sizes are formatted for the current locale by
            // Formatter.formatFileSize.
            if (!entry.isDirectory) Text(Formatter.formatFileSize(LocalContext.current, entry.sizeBytes), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
