/*
 * Plays a playlist full-screen with ExoPlayer under a Compose overlay, for Mediathek sessions and
 * for local files from the file manager. MediathekLocalVideoPlayer turns file entries into a
 * session and hands it to MediathekVideoPlayer. That function builds one player per session and
 * registers a listener that writes into the remembered state holders. It also polls the position
 * every 500 ms. All keys pass through one preview handler on the root Box, and the overlay chips,
 * series panel and close dialog read and write the same session-keyed state, so a new session
 * starts from fresh state.
 */
package eu.zallerex.tvplayer

import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ten seconds per step, shared by the quiet Left/Right seek and by the rewind and forward chips.
 */
private const val PLAYER_SEEK_STEP_MS = 10_000L
/**
 * Time after the last interaction before the overlay hides.
 */
private const val PLAYER_OVERLAY_HIDE_MS = 5_000L

/**
 * Plays the file manager's videos in the Mediathek player: every entry of the folder in order, Back
 * closes at once, and no progress is kept.
 */
@Composable
fun MediathekLocalVideoPlayer(
    entries: List<FileManagerEntry>,
    startIndex: Int,
    focusReturnRequest: Int,
    onClose: () -> Unit,
) {
    // Keyed on entries and startIndex, so a different folder or start item yields a new session
    // and, through the session-keyed remembers below, a new player. Each file becomes an entry
    // with its display name as title and a file URI built from its absolute path.
    val session = remember(entries, startIndex) {
        MediathekPlayerSession(
            playlist = entries.map { entry ->
                MediathekPlaybackEntry(0, entry.displayName, "", "", null, null, entry.displayName, Uri.fromFile(File(entry.absolutePath)).toString())
            },
            startIndex = startIndex,
            autoAdvanceAllItems = true,
            backClosesPlayer = true,
        )
    }
    // Content changes run at once because the action is simply invoked, and the progress callback
    // ignores its arguments, so nothing is stored.
    MediathekVideoPlayer(session, { action -> action() }, { _, _, _ -> }, onClose, focusReturnRequest)
}

/**
 * Full-screen ExoPlayer for a [MediathekPlayerSession]. The overlay (title, timeline, controls) shows on
 * any key and hides after a few seconds; while it is hidden Left/Right seek by 10 s. A series gets a
 * season/episode side panel. [onProgress] gets the entry, position and duration when the player closes.
 */
@Composable
internal fun MediathekVideoPlayer(
    session: MediathekPlayerSession,
    onRequestContentChange: (() -> Unit) -> Unit,
    onProgress: (MediathekPlaybackEntry, Long, Long) -> Unit,
    onClose: () -> Unit,
    focusReturnRequest: Int = 0,
) {
    val context = LocalContext.current
    // The start index is clamped into the playlist: with 5 entries a startIndex of 7 becomes 4,
    // and an empty list clamps into 0..0. A negative initial position starts at 0, and
    // playWhenReady is set before prepare so playback begins as soon as the first item is ready.
    val exoPlayer = remember(session) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItems(
                session.playlist.map { MediaItem.fromUri(it.streamUrl) },
                session.startIndex.coerceIn(0, (session.playlist.size - 1).coerceAtLeast(0)),
                session.initialPositionMs.coerceAtLeast(0L),
            )
            playWhenReady = true
            prepare()
        }
    }
    // A playlist counts as a series when any entry has a season number; this gates the playlist
    // chip and picks the close dialog's message.
    val hasSerialPlaylist = session.playlist.any { it.seasonNumber != null }
    val playerReady = remember(session) { mutableStateOf(false) }
    val durationMs = remember(session) { mutableStateOf(0L) }
    val playbackEndActionInProgress = remember(session) { mutableStateOf(false) }
    val currentIndex = remember(session) { mutableIntStateOf(session.startIndex) }
    val currentPositionMs = remember(session) { mutableStateOf(session.initialPositionMs) }
    val isPlaying = remember(session) { mutableStateOf(false) }
    // Set to -1 or +1 by a seek while the overlay is hidden, and passed to restartOverlayTimer.
    val hiddenSeekDirection = remember(session) { mutableIntStateOf(0) }
    val overlayVisible = remember(session) { mutableStateOf(true) }
    // The hide effect below is keyed on this value, so any change cancels the pending hide and
    // starts a fresh wait.
    val overlayInteractionId = remember(session) { mutableIntStateOf(0) }
    val showPlaylist = remember(session) { mutableStateOf(false) }
    val showCloseDialog = remember(session) { mutableStateOf(false) }
    // Not keyed on the session, unlike the state above; every key-down sets it back to true.
    val tvFocusVisible = remember { mutableStateOf(true) }
    val rootFocusRequester = remember { FocusRequester() }
    val playPauseFocusRequester = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }
    // Requesters by season number and by playlist index, created on demand and shared with the
    // panel, so the same instance is both attached and focused.
    val seasonFocusRequesters = remember(session) { mutableStateMapOf<Int, FocusRequester>() }
    val episodeFocusRequesters = remember(session) { mutableStateMapOf<Int, FocusRequester>() }
    val expandedSeason = remember(session) { mutableStateOf<Int?>(null) }
    val playlistState = rememberLazyListState()
    // Entries without a season fall into group 0, and groupBy keeps first-appearance order:
    // seasons [1, 1, 2, null] give 1 → [0, 1], 2 → [2], 0 → [3]. IndexedValue keeps each playlist
    // index so an episode click maps back to its player item.
    val seasons = remember(session) {
        session.playlist.withIndex().groupBy { it.value.seasonNumber ?: 0 }.entries.toList()
    }

    // Keyed on the player, so a new session removes the old listener. The result is the one
    // PlayerDisposeResult builds from the player, listener, session and onProgress.
    DisposableEffect(exoPlayer) {
        val listener = MediathekPlayerListener(
            exoPlayer, hasSerialPlaylist, session, onRequestContentChange, onClose, playerReady, durationMs,
            playbackEndActionInProgress, currentIndex, currentPositionMs, isPlaying, hiddenSeekDirection,
            overlayVisible, overlayInteractionId,
        )
        exoPlayer.addListener(listener)
        PlayerDisposeResult(exoPlayer, listener, session, this, onProgress)
    }
    KeepScreenOnWhile(isPlaying.value)
    // The timeline text and progress bar read this polled value; the loop ends when the effect
    // leaves composition or the player changes.
    LaunchedEffect(exoPlayer) {
        while (true) {
            currentPositionMs.value = exoPlayer.currentPosition.coerceAtLeast(0L)
            delay(500)
        }
    }
    LaunchedEffect(overlayInteractionId.intValue) {
        delay(PLAYER_OVERLAY_HIDE_MS)
        // The overlay stays while the side panel or the close dialog is open.
        if (!showPlaylist.value && !showCloseDialog.value) {
            overlayVisible.value = false
            // The focused chip leaves composition with the overlay, so focus goes back to the root
            // Box that holds the key handler.
            focusPlayerRootAfterDelay(rootFocusRequester)
        }
    }
    // Runs on first composition and again whenever the caller changes focusReturnRequest.
    LaunchedEffect(focusReturnRequest) { requestPlayPauseFocusAfterDelay(playPauseFocusRequester) }
    LaunchedEffect(showCloseDialog.value) { if (showCloseDialog.value) focusCancelAfterDelay(cancelFocusRequester) }
    LaunchedEffect(showPlaylist.value) {
        if (showPlaylist.value) {
            // Uses the same null → 0 rule as the grouping, so the expanded group matches a key in
            // seasons.
            val seasonOfCurrent = session.playlist.getOrNull(currentIndex.intValue)?.seasonNumber ?: 0
            expandedSeason.value = seasonOfCurrent
            // getOrPut makes sure the panel attaches the very requester that is focused here.
            requestPlaylistFocusAfterDelayInPanel(episodeFocusRequesters.getOrPut(currentIndex.intValue) { FocusRequester() })
        }
    }

    fun seekBy(deltaMs: Long) {
        // A non-positive duration, as reported while it is unknown, leaves only the lower clamp.
        // With a 100 s duration at 95 s, +10 s lands at 100 s; at 4 s, -10 s lands at 0.
        val duration = exoPlayer.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        exoPlayer.seekTo((exoPlayer.currentPosition + deltaMs).coerceIn(0L, duration))
        // Reads the position back so the timeline updates without waiting for the next poll.
        currentPositionMs.value = exoPlayer.currentPosition
    }
    fun playIndex(index: Int) {
        // Out-of-range indices are ignored, so Previous on the first entry and Next on the last do
        // nothing.
        if (index !in session.playlist.indices) return
        onRequestContentChange {
            exoPlayer.seekTo(index, 0L)
            exoPlayer.play()
        }
    }
    // Order matters: an open panel closes first; then sessions that allow it, or trailers, close
    // directly; anything else asks for confirmation.
    fun closeRequest() {
        when {
            showPlaylist.value -> showPlaylist.value = false
            session.backClosesPlayer || session.isTrailer -> onClose()
            else -> showCloseDialog.value = true
        }
    }
    // Covers back events dispatched by the activity; the Back key itself is also caught in the key
    // handler below.
    BackHandler { closeRequest() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .onPreviewKeyEvent { event ->
                if (PlayerCloseKeyHandler(event)) return@onPreviewKeyEvent true
                // Back closes the player here, on key-down.
                if (event.key == Key.Back) {
                    // Acts on key-down only, but consumes both down and up so the key-up reaches
                    // nothing else.
                    if (event.type == KeyEventType.KeyDown) closeRequest()
                    return@onPreviewKeyEvent true
                }
                // Key-ups other than Back pass through untouched.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                tvFocusVisible.value = true
                // While any UI is shown, a key only refreshes the timer and stays unconsumed so
                // the focused control handles it.
                if (overlayVisible.value || showPlaylist.value || showCloseDialog.value) {
                    restartOverlayTimer(hiddenSeekDirection, overlayVisible, overlayInteractionId)
                    return@onPreviewKeyEvent false
                }
                // With the overlay hidden, Left/Right seek quietly; any other key brings the overlay.
                when (event.key) {
                    Key.DirectionLeft, Key.DirectionRight -> {
                        // Left gives -1, so seekBy gets -10 000 ms; Right gives +10 000 ms.
                        val direction = if (event.key == Key.DirectionLeft) -1 else 1
                        seekBy(direction * PLAYER_SEEK_STEP_MS)
                        hiddenSeekDirection.intValue = direction
                    }
                    else -> {
                        restartOverlayTimer(hiddenSeekDirection, overlayVisible, overlayInteractionId)
                        // The overlay is asked to show in the same event, and focus goes to the
                        // play/pause chip.
                        scopeRequestFocus(playPauseFocusRequester)
                    }
                }
                // With the overlay hidden, every key-down is consumed here.
                true
            }
            .focusable(),
    ) {
        // The factory runs once, so the SurfaceView is created and attached to the player a single
        // time.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext -> SurfaceView(viewContext).also { exoPlayer.setVideoSurfaceView(it) } },
        )
        val entry = session.playlist.getOrNull(currentIndex.intValue)
        // An index outside the playlist gives a null entry and hides the overlay.
        if (overlayVisible.value && entry != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 32.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(entry.displayTitle, color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(formatPlayerTime(currentPositionMs.value), color = Color.White)
                    // Thirty seconds of a 120 s video give 0.25; a zero duration shows an empty
                    // bar instead of dividing by zero.
                    LinearProgressIndicator(
                        progress = { if (durationMs.value > 0) (currentPositionMs.value.toFloat() / durationMs.value).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.weight(1f),
                    )
                    Text(formatPlayerTime(durationMs.value), color = Color.White)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Previous and Next appear only when there is more than one entry.
                    if (session.playlist.size > 1) {
                        MediathekArticleActionChip(stringResource(R.string.mediathek_article_previous), icon = Icons.Default.SkipPrevious,
                            showFocusHighlight = tvFocusVisible.value) { playIndex(currentIndex.intValue - 1) }
                    }
                    MediathekArticleActionChip(stringResource(R.string.mediathek_player_seek_backward), icon = Icons.Default.FastRewind,
                        showFocusHighlight = tvFocusVisible.value) { seekBy(-PLAYER_SEEK_STEP_MS) }
                    MediathekArticleActionChip(
                        stringResource(if (isPlaying.value) R.string.mediathek_youtube_player_pause else R.string.mediathek_youtube_player_play),
                        icon = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        focusRequester = playPauseFocusRequester,
                        showFocusHighlight = tvFocusVisible.value,
                    ) { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() }
                    MediathekArticleActionChip(stringResource(R.string.mediathek_player_seek_forward), icon = Icons.Default.FastForward,
                        showFocusHighlight = tvFocusVisible.value) { seekBy(PLAYER_SEEK_STEP_MS) }
                    if (session.playlist.size > 1) {
                        MediathekArticleActionChip(stringResource(R.string.mediathek_article_next), icon = Icons.Default.SkipNext,
                            showFocusHighlight = tvFocusVisible.value) { playIndex(currentIndex.intValue + 1) }
                    }
                    if (hasSerialPlaylist) {
                        MediathekArticleActionChip(stringResource(R.string.mediathek_article_playlist), icon = Icons.AutoMirrored.Filled.List,
                            showFocusHighlight = tvFocusVisible.value) { showPlaylist.value = true }
                    }
                }
            }
        }
        if (showPlaylist.value) {
            // A 380 dp column on the right. Picking an episode hides the panel before switching,
            // and closing it returns focus to play/pause.
            MediathekSeriesPanel(
                seasons, currentIndex.intValue, expandedSeason.value, playlistState, seasonFocusRequesters,
                episodeFocusRequesters, tvFocusVisible.value,
                onSeasonFocused = { expandedSeason.value = it },
                onCloseRequest = { showPlaylist.value = false; scopeRequestFocus(playPauseFocusRequester) },
                onEpisodeClick = { index -> showPlaylist.value = false; playIndex(index) },
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(380.dp),
            )
        }
    }

    // Drawn outside the Box, so it is not subject to the Box's key handler. Confirm hides the
    // dialog and then calls onClose; Cancel or an outside tap only hides it.
    if (showCloseDialog.value) {
        val dismiss = { showCloseDialog.value = false }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(R.string.mediathek_player_close_dialog_title)) },
            text = {
                Text(stringResource(if (hasSerialPlaylist) R.string.mediathek_player_close_dialog_message else R.string.mediathek_player_close_dialog_message_video))
            },
            confirmButton = { TextButton(onClick = { showCloseDialog.value = false; onClose() }) { Text(stringResource(R.string.confirm)) } },
            dismissButton = { TextButton(onClick = dismiss, modifier = Modifier.focusRequester(cancelFocusRequester)) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** The season/episode panel of a series in the player: one [MediathekSeasonItem] group per season. */
@Composable
internal fun MediathekSeriesPanel(
    seasons: List<Map.Entry<Int, List<IndexedValue<MediathekPlaybackEntry>>>>,
    currentIndex: Int,
    expandedSeason: Int?,
    listState: LazyListState,
    seasonFocusRequesters: MutableMap<Int, FocusRequester>,
    episodeFocusRequesters: MutableMap<Int, FocusRequester>,
    tvFocusVisible: Boolean,
    onSeasonFocused: (Int) -> Unit,
    onCloseRequest: () -> Unit,
    onEpisodeClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built once per composition and invoked for each row with the item scope and that season's
    // position in the list.
    val seasonItem = MediathekSeasonItem(
        seasons, expandedSeason, seasonFocusRequesters, onSeasonFocused, onCloseRequest, tvFocusVisible,
        episodeFocusRequesters, currentIndex, onEpisodeClick,
    )
    LazyColumn(
        state = listState,
        modifier = modifier.background(Color.Black.copy(alpha = 0.86f)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keyed by season number, which is unique because it comes from groupBy, so rows keep
        // their identity when the list recomposes.
        items(seasons.size, key = { seasons[it].key }) { index -> seasonItem(this, index) }
    }
}

private fun formatPlayerTime(ms: Long): String {
    // Negative positions show as zero. 65 000 ms gives 65 s and "01:05"; 3 725 000 ms reaches an
    // hour and gives "1:02:05". Locale.ROOT keeps ASCII digits whatever the device language.
    val seconds = (ms / 1000L).coerceAtLeast(0L)
    return if (seconds >= 3600L) {
        String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, (seconds % 3600L) / 60L, seconds % 60L)
    } else {
        String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L)
    }
}
