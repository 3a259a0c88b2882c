/*
 * Renders a settings screen where the user types a playlist URL, adds it through
 * LocalIptvPlaylistRepository, and deletes stored playlists after confirming in a dialog. All
 * state lives in remembered Compose state inside IptvListSettingsScreen, and each repository call
 * runs in the composition's coroutine scope and then rereads the whole list. For D-pad use, the
 * last focused control is kept as a string tag in focusedTarget ("back", "url", "add",
 * "delete:<id>", "dialog-confirm", "dialog-cancel"). focusedTargetIsAvailable checks that tag
 * against the current enabled state, and restoreTvFocus maps it back to a FocusRequester. Key
 * presses from the Android view listener and from the tvInputMode modifier turn the focus
 * highlight on and start recovery when focus has left the screen or sits on a control that cannot
 * hold it, while pointer input turns the highlight off again.
 */
package eu.zallerex.tvplayer

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen composable. onBack runs from the back button and from the system back press. Each time
 * focusReturnRequest is raised above zero, focus is restored to the last tracked control after
 * about one frame.
 */
@Composable
fun IptvListSettingsScreen(
    focusReturnRequest: Int = 0,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Each control that focus can be moved to in code gets its own requester, so the
    // focusProperties links and restoreTvFocus can point at it directly.
    val backFocusRequester = remember { FocusRequester() }
    val urlFocusRequester = remember { FocusRequester() }
    val addFocusRequester = remember { FocusRequester() }
    val confirmDeleteFocusRequester = remember { FocusRequester() }
    val cancelDeleteFocusRequester = remember { FocusRequester() }
    // Holds one delete-button requester per playlist id. Rows add their entry while they compose,
    // and neighbouring controls look entries up here to build their up and down links.
    val deleteFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    var playlistUrl by remember { mutableStateOf("") }
    // Holds the list as last read from the repository. It is replaced wholesale after every add or
    // delete rather than edited in place.
    var playlists by remember { mutableStateOf<List<LocalIptvPlaylist>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // isSaving is true while a delete runs and isCheckingPlaylist is true while an add runs. Most
    // controls are disabled while either one is set.
    var isSaving by remember { mutableStateOf(false) }
    var isCheckingPlaylist by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the confirmation dialog for that playlist, and setting it back to
    // null closes the dialog.
    var playlistPendingDeletion by remember { mutableStateOf<LocalIptvPlaylist?>(null) }
    // Controls whether tvFocusBorder draws focus outlines. Any key press sets it and any pointer
    // event clears it.
    var tvFocusVisible by remember { mutableStateOf(false) }
    // Tag of the control that last reported focus. It is not cleared when focus moves off the
    // screen, so it still names where recovery should go.
    var focusedTarget by remember { mutableStateOf<String?>(null) }
    // Set by the root column's onFocusChanged: true while the column or any child inside it holds
    // focus.
    var screenHasFocus by remember { mutableStateOf(false) }
    // Recovery counter. Raising it relaunches the LaunchedEffect keyed on it, so every bump asks
    // for one more recovery attempt.
    var focusRecoveryRequest by remember { mutableStateOf(0) }
    // Index of the row whose delete button opened the dialog. It is used to put focus back on the
    // same position once the dialog closes.
    var restoreDeleteFocusIndex by remember { mutableStateOf(0) }

    // Reports whether the tagged control can hold focus right now, mirroring each control's
    // enabled condition. While the dialog is open, only the two dialog tags count. For example,
    // the tag "add" with a blank URL gives false, and so does a tag whose playlist id is no longer
    // in the list. A null or unknown tag also gives false, so the next key press triggers
    // recovery.
    fun focusedTargetIsAvailable(): Boolean = when {
        playlistPendingDeletion != null -> {
            focusedTarget == "dialog-confirm" || focusedTarget == "dialog-cancel"
        }
        focusedTarget == "back" -> !isSaving && !isCheckingPlaylist
        focusedTarget == "url" -> !isSaving && !isCheckingPlaylist
        focusedTarget == "add" -> playlistUrl.isNotBlank() && !isSaving && !isCheckingPlaylist
        focusedTarget?.startsWith("delete:") == true -> {
            val id = focusedTarget?.removePrefix("delete:")
            id != null && playlists.any { it.id == id } && !isSaving && !isCheckingPlaylist
        }
        else -> false
    }

    // Picks the requester matching focusedTarget and asks it for focus. While the dialog is open,
    // focus goes to cancel if that was last focused and to confirm otherwise. The tag "back", an
    // unusable "add", a missing playlist id and any unknown tag all fall through to
    // firstVisibleFocusRequester.
    fun restoreTvFocus() {
        val target = when {
            playlistPendingDeletion != null && focusedTarget == "dialog-cancel" -> cancelDeleteFocusRequester
            playlistPendingDeletion != null -> confirmDeleteFocusRequester
            focusedTarget == "url" -> urlFocusRequester
            focusedTarget == "add" &&
                playlistUrl.isNotBlank() &&
                !isSaving &&
                !isCheckingPlaylist -> addFocusRequester
            focusedTarget?.startsWith("delete:") == true -> {
                val id = focusedTarget?.removePrefix("delete:")
                if (id != null && playlists.any { it.id == id }) {
                    // The id is still in the list, but its row may not have composed a requester
                    // yet, so the back button is the fallback.
                    deleteFocusRequesters[id] ?: firstVisibleFocusRequester(backFocusRequester)
                } else firstVisibleFocusRequester(backFocusRequester)
            }
            else -> firstVisibleFocusRequester(backFocusRequester)
        }
        // Fall back to the back button when the chosen target cannot take focus
        runCatching { target.requestFocus() }
            .onFailure {
                // Retrying only when the failed target was not the back button avoids requesting
                // the same requester twice.
                if (target != backFocusRequester) {
                    runCatching { backFocusRequester.requestFocus() }
                }
            }
    }

    // Installs a key listener on the host Android view for as long as this screen is composed. The
    // listener is removed on dispose so it cannot outlive the screen.
    DisposableEffect(view) {
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_HOME) {
                // The Home key is handed to AppState.goHome and consumed, so nothing else on the
                // screen sees it.
                AppState.goHome()
                true
            } else if (
                event.action == KeyEvent.ACTION_DOWN &&
                keyCode != KeyEvent.KEYCODE_UNKNOWN
            ) {
                // Any other real key press switches the highlight on. When focus is off the screen
                // or on an unusable control, it requests a recovery by bumping the counter.
                // Returning false lets the key continue to normal handling.
                tvFocusVisible = true
                if (!screenHasFocus || !focusedTargetIsAvailable()) {
                    focusRecoveryRequest += 1
                }
                false
            } else {
                false
            }
        }
        // Lets the view take focus even in touch mode, so the view.requestFocus call during
        // recovery can succeed after touch input.
        view.isFocusableInTouchMode = true
        onDispose { view.setOnKeyListener(null) }
    }

    // The condition is checked again here because state may have changed between the bump and the
    // effect running. A counter of zero at first composition does nothing.
    LaunchedEffect(focusRecoveryRequest) {
        if (focusRecoveryRequest > 0 && (!screenHasFocus || !focusedTargetIsAvailable())) {
            if (!screenHasFocus) {
                // When nothing on the screen is focused, the host view must take focus before a
                // composable inside it can.
                view.requestFocus()
            }
            // Waits about one frame at 60 Hz so the view focus change settles before a composable
            // is focused.
            delay(16)
            restoreTvFocus()
        }
    }

    // The parent raises focusReturnRequest to ask for focus back on the tracked control. The
    // initial value of zero is ignored.
    LaunchedEffect(focusReturnRequest) {
        if (focusReturnRequest > 0) {
            delay(16)
            restoreTvFocus()
        }
    }

    // While an add or delete is in progress this handler is disabled, so a back press does not
    // reach onBack from here.
    BackHandler(enabled = !isSaving && !isCheckingPlaylist) { onBack() }

    // Runs once when the screen enters composition. It loads the stored list, drops the spinner,
    // then waits 80 ms so the back button is laid out before focusing it. runCatching absorbs the
    // exception requestFocus throws when its requester is not attached yet.
    LaunchedEffect(Unit) {
        playlists = LocalIptvPlaylistRepository.readPlaylists(context)
        isLoading = false
        delay(80)
        runCatching { backFocusRequester.requestFocus() }
    }

    // Moves focus to the confirm button whenever a playlist is marked for deletion, after a short
    // wait so the dialog content exists.
    LaunchedEffect(playlistPendingDeletion) {
        if (playlistPendingDeletion != null) {
            delay(80)
            runCatching { confirmDeleteFocusRequester.requestFocus() }
        }
    }

    // The Box layers the busy overlay drawn at the end over the main column.
    Box(modifier = Modifier.fillMaxSize()) {
        // The column groups all screen focus, tracks whether any of its children hold focus, and
        // runs tvInputMode on key events that reach it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .focusGroup()
                .onFocusChanged { screenHasFocus = it.hasFocus || it.isFocused }
                .tvInputMode(
                    tvFocusVisible = { tvFocusVisible },
                    showTvFocus = { mode -> tvFocusVisible = mode },
                    screenFocused = { screenHasFocus },
                    canRestoreFocus = { focusedTargetIsAvailable() },
                    onRestoreFocus = { restoreTvFocus() },
                )
                .padding(horizontal = 16.dp, vertical = 20.dp)
        ) {
            Text(
                text = stringResource(R.string.iptv_add_playlist_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back button. Right leads to the URL field. Down leads to the first row's delete
                // button, or to the URL field when there is no first row or its requester is not
                // registered.
                Button(
                    onClick = onBack,
                    modifier = Modifier
                        .height(56.dp)
                        .focusRequester(backFocusRequester)
                        .focusProperties {
                            right = urlFocusRequester
                            // With an empty list, firstOrNull gives null, the map lookup finds
                            // nothing, and down goes to the URL field.
                            down = deleteFocusRequesters[playlists.firstOrNull()?.id] ?: urlFocusRequester
                        }
                        .onFocusChanged { if (it.isFocused) focusedTarget = "back" }
                        .tvFocusBorder(tvFocusVisible),
                    enabled = !isSaving && !isCheckingPlaylist,
                    shape = TvFocusDefaults.focusShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = stringResource(R.string.iptv_list_settings_back),
                        modifier = Modifier.size(30.dp)
                    )
                }
                // Typing clears any previous error so a stale message does not sit under a new
                // URL.
                OutlinedTextField(
                    value = playlistUrl,
                    onValueChange = {
                        playlistUrl = it
                        errorMessage = null
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                        .focusRequester(urlFocusRequester)
                        .focusProperties {
                            left = backFocusRequester
                            right = addFocusRequester
                            // With no playlist row to go down to, down jumps back to the back
                            // button.
                            down = deleteFocusRequesters[playlists.firstOrNull()?.id] ?: backFocusRequester
                        }
                        .onFocusChanged { if (it.isFocused) focusedTarget = "url" }
                        .tvFocusBorder(tvFocusVisible),
                    enabled = !isSaving && !isCheckingPlaylist,
                    placeholder = { Text(stringResource(R.string.iptv_list_settings_url_hint)) },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
                // Add button. It checks the trimmed URL through the repository while a blocking
                // overlay shows, then returns focus to the URL field whatever the outcome.
                Button(
                    onClick = {
                        if (!isSaving && !isCheckingPlaylist) {
                            // Setting this first disables every control and shows the overlay, so
                            // a second press cannot start a parallel add.
                            isCheckingPlaylist = true
                            errorMessage = null
                            scope.launch {
                                // The reread in also runs only when addPlaylist returns without
                                // throwing, and it runs even when the result reports nothing
                                // added. An exception from either call is caught here and handled
                                // in onFailure.
                                val result = runCatching {
                                    LocalIptvPlaylistRepository.addPlaylist(context, playlistUrl.trim())
                                        .also { playlists = LocalIptvPlaylistRepository.readPlaylists(context) }
                                }
                                // Cleared before the result is handled so the URL field is enabled
                                // again when focus is moved back to it below.
                                isCheckingPlaylist = false
                                result
                                    .onSuccess { added ->
                                        // A duplicate keeps the URL and shows the repository's message.
                                        if (!added.added) {
                                            errorMessage = added.message
                                            return@onSuccess
                                        }
                                        // Success clears the field and tags the URL field as
                                        // focused, because that is where focus is sent next.
                                        playlistUrl = ""
                                        focusedTarget = "url"
                                    }
                                    .onFailure { error -> errorMessage = error.localizedMessage }
                                // After 80 ms, focus moves to the URL field for success, duplicate
                                // and failure alike. The back button is the fallback if that
                                // request throws.
                                delay(80)
                                runCatching { urlFocusRequester.requestFocus() }
                                    .onFailure { runCatching { backFocusRequester.requestFocus() } }
                            }
                        }
                    },
                    modifier = Modifier
                        .height(56.dp)
                        .focusRequester(addFocusRequester)
                        .focusProperties {
                            left = urlFocusRequester
                            down = deleteFocusRequesters[playlists.firstOrNull()?.id] ?: urlFocusRequester
                        }
                        .onFocusChanged { if (it.isFocused) focusedTarget = "add" }
                        .tvFocusBorder(tvFocusVisible),
                    enabled = playlistUrl.isNotBlank() && !isSaving && !isCheckingPlaylist,
                    shape = TvFocusDefaults.focusShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.65f),
                        disabledContentColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f)
                    ),
                ) {
                    // The button shows a small spinner in place of its label while a check is
                    // running.
                    if (isCheckingPlaylist) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        Text(stringResource(R.string.iptv_list_settings_add))
                    }
                }
            }
            // The error line and its spacer take up room only while an error message is set.
            errorMessage?.let {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            // weight(1f) gives the list panel all the height left under the input row and the
            // error line.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(14.dp)
                    ),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Checked in order: the spinner shows until the first read finishes, then an
                    // empty-list message, then the rows.
                    when {
                        isLoading -> CircularProgressIndicator()
                        playlists.isEmpty() -> {
                            Text(
                                text = stringResource(R.string.iptv_list_settings_empty),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        else -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Keying rows by playlist id keeps each row's remembered requester
                                // tied to its playlist when rows before it are removed.
                                itemsIndexed(
                                    items = playlists,
                                    key = { _, playlist -> playlist.id }
                                ) { index, playlist ->
                                    val deleteFocusRequester = remember(playlist.id) { FocusRequester() }
                                    // Rows register during composition. A row the LazyColumn has
                                    // not composed yet has no entry, which is why every lookup in
                                    // this map has a fallback.
                                    deleteFocusRequesters[playlist.id] = deleteFocusRequester
                                    val rowShape = RoundedCornerShape(10.dp)

                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(rowShape)
                                            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                                            .tvFocusBorder(tvFocusVisible, rowShape)
                                            .padding(horizontal = 12.dp, vertical = 9.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                text = playlist.url,
                                                color = MaterialTheme.colorScheme.onSurface,
                                                style = MaterialTheme.typography.bodyMedium,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                            Text(
                                                text = stringResource(R.string.iptv_list_settings_channel_count, playlist.channelCount),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                        // Records the row index before opening the dialog, so
                                        // focus can return to the same position after a delete or
                                        // a cancel.
                                        Button(
                                            onClick = {
                                                restoreDeleteFocusIndex = index
                                                playlistPendingDeletion = playlist
                                            },
                                            modifier = Modifier
                                                .tvFocusBorder(tvFocusVisible)
                                                .focusRequester(deleteFocusRequester)
                                                .height(46.dp)
                                                .onFocusChanged {
                                                    if (it.isFocused) {
                                                        focusedTarget = "delete:${playlist.id}"
                                                    }
                                                }
                                                .focusProperties {
                                                    // Up and down chain the delete buttons together. For
                                                    // example, row 2 goes up to row 1's button and down
                                                    // to row 3's. The first row goes up to the add
                                                    // button, and the last row goes down to the URL
                                                    // field.
                                                    up = when {
                                                        index == 0 -> addFocusRequester
                                                        else -> deleteFocusRequesters[playlists[index - 1].id] ?: addFocusRequester
                                                    }
                                                    down = when {
                                                        index == playlists.lastIndex -> urlFocusRequester
                                                        else -> deleteFocusRequesters[playlists[index + 1].id] ?: urlFocusRequester
                                                    }
                                                },
                                            enabled = !isSaving && !isCheckingPlaylist,
                                            shape = TvFocusDefaults.focusShape,
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = MaterialTheme.colorScheme.error,
                                                contentColor = MaterialTheme.colorScheme.onError
                                            ),
                                        ) {
                                            Text(stringResource(R.string.iptv_list_settings_delete))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // While a playlist is being checked, a translucent scrim covers the whole screen with a
        // progress card in the middle.
        if (isCheckingPlaylist) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.58f)
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        tonalElevation = 0.dp
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(26.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 3.dp
                            )
                            Text(
                                text = stringResource(R.string.iptv_list_settings_checking),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
            }
        }
    }


    // The dialog is composed only while a playlist is pending deletion, and it captures that
    // playlist for the confirm action.
    playlistPendingDeletion?.let { playlist ->
        AlertDialog(
            onDismissRequest = {
                if (!isSaving) {
                    // Outside dismissal is ignored while a delete is running. Otherwise the dialog
                    // closes and, after 80 ms, focus goes back to the delete button at the saved
                    // index.
                    playlistPendingDeletion = null
                    scope.launch {
                        delay(80)
                        // getOrNull gives null when the saved index is past the end of the list.
                        // In that case no tag is set and no focus is requested.
                        val returnPlaylist = playlists.getOrNull(restoreDeleteFocusIndex)
                        returnPlaylist?.let { focusedTarget = "delete:${it.id}" }
                        runCatching { returnPlaylist?.let { deleteFocusRequesters[it.id] }?.requestFocus() }
                    }
                }
            },
            title = { Text(stringResource(R.string.iptv_list_settings_delete_title)) },
            text = {
                Text(stringResource(R.string.iptv_list_settings_delete_warning))
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (!isSaving) {
                            // Marks the screen busy, which disables the dialog buttons and blocks
                            // outside dismissal until the removal finishes.
                            isSaving = true
                            errorMessage = null
                            scope.launch {
                                // The list is reread only when removePlaylist returns normally. If
                                // either call throws, the old list stays and its message is shown.
                                runCatching {
                                    LocalIptvPlaylistRepository.removePlaylist(context, playlist.id)
                                    LocalIptvPlaylistRepository.readPlaylists(context)
                                }
                                    .onSuccess { updatedPlaylists -> playlists = updatedPlaylists }
                                    .onFailure { error -> errorMessage = error.localizedMessage }
                                // The dialog closes whether the delete succeeded or failed.
                                isSaving = false
                                playlistPendingDeletion = null
                                delay(80)
                                // Focus returns to the row now at the deleted row's index, or to
                                // the last row. For example, deleting index 2 of three rows leaves
                                // two rows, getOrNull(2) is null, and focus goes to index 1.
                                // Deleting the only row leaves no row, so focus goes to the URL
                                // field.
                                val returnPlaylist = playlists.getOrNull(restoreDeleteFocusIndex)
                                    ?: playlists.lastOrNull()
                                val returnFocusRequester = returnPlaylist?.let { deleteFocusRequesters[it.id] }
                                    ?: urlFocusRequester
                                // The tag is set before focus is requested, so a key press
                                // arriving meanwhile checks the control that focus is moving to.
                                focusedTarget = returnPlaylist?.let { "delete:${it.id}" } ?: "url"
                                runCatching { returnFocusRequester.requestFocus() }
                                    .onFailure { runCatching { backFocusRequester.requestFocus() } }
                            }
                        }
                    },
                    modifier = Modifier
                        .focusRequester(confirmDeleteFocusRequester)
                        .focusProperties { right = cancelDeleteFocusRequester }
                        .onFocusChanged { if (it.isFocused) focusedTarget = "dialog-confirm" }
                        .tvInputMode(
                            tvFocusVisible = { tvFocusVisible },
                            showTvFocus = { mode -> tvFocusVisible = mode },
                            screenFocused = { screenHasFocus },
                            canRestoreFocus = { focusedTargetIsAvailable() },
                            onRestoreFocus = { restoreTvFocus() },
                        )
                        .tvFocusBorder(tvFocusVisible),
                    enabled = !isSaving && !isCheckingPlaylist,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) { Text(stringResource(R.string.iptv_list_settings_delete)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        playlistPendingDeletion = null
                        scope.launch {
                            // Cancel closes the dialog and, after 80 ms, puts focus back on the
                            // delete button at the saved index, if that row still exists.
                            delay(80)
                            val returnPlaylist = playlists.getOrNull(restoreDeleteFocusIndex)
                            returnPlaylist?.let { focusedTarget = "delete:${it.id}" }
                            runCatching { returnPlaylist?.let { deleteFocusRequesters[it.id] }?.requestFocus() }
                        }
                    },
                    modifier = Modifier
                        .focusRequester(cancelDeleteFocusRequester)
                        .focusProperties { left = confirmDeleteFocusRequester }
                        .onFocusChanged { if (it.isFocused) focusedTarget = "dialog-cancel" }
                        .tvInputMode(
                            tvFocusVisible = { tvFocusVisible },
                            showTvFocus = { mode -> tvFocusVisible = mode },
                            screenFocused = { screenHasFocus },
                            canRestoreFocus = { focusedTargetIsAvailable() },
                            onRestoreFocus = { restoreTvFocus() },
                        )
                        .tvFocusBorder(tvFocusVisible),
                    enabled = !isSaving && !isCheckingPlaylist
                ) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}


/**
 * Returns the back button requester it is given, so every fallback in restoreTvFocus ends on the
 * back button.
 */
private fun firstVisibleFocusRequester(
    backFocusRequester: FocusRequester,
): FocusRequester = backFocusRequester

/**
 * Handles TV input for the node it is attached to. Key presses show the focus highlight and, when
 * needed, trigger focus recovery; pointer events hide the highlight again. The dialog buttons
 * apply it separately because the dialog content is not inside the root column.
 */
private fun Modifier.tvInputMode(
    tvFocusVisible: () -> Boolean,
    showTvFocus: (Boolean) -> Unit,
    screenFocused: () -> Boolean,
    canRestoreFocus: () -> Boolean,
    onRestoreFocus: () -> Unit,
): Modifier = this
    .onPreviewKeyEvent { event ->
        when {
            // The Home key goes to AppState.goHome and is consumed.
            event.type == KeyEventType.KeyDown && event.key == Key.Home -> {
                AppState.goHome()
                true
            }
            // Any other key press switches the highlight on. Only key-down events are handled;
            // key-up and other events pass through untouched.
            event.type == KeyEventType.KeyDown -> {
                showTvFocus(true)
                if (!screenFocused() || !canRestoreFocus()) {
                    // When recovery is needed, the key is consumed, so the press that brings focus
                    // back does not also move focus or click something.
                    onRestoreFocus()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
    .pointerInput(Unit) {
        // Pointer input hides the TV focus highlight again
        awaitPointerEventScope {
            // The loop runs for as long as the modifier stays attached. Every pointer event of any
            // kind counts, whether a press, a move or a release.
            while (true) {
                awaitPointerEvent()
                // Writing the state only when the highlight is showing avoids a state write on
                // every pointer move.
                if (tvFocusVisible()) showTvFocus(false)
            }
        }
    }
