/*
 * Keeps the screen's single player and its Compose state, and turns the current channel or archive
 * programme into per-server stream URLs that the player works through. The IptvPlayback methods
 * change that state and bump streamRequest. rememberIptvPlayback uses the counter as a remember
 * and effect key, so each bump rebuilds the candidates, resets the server order and reloads the
 * player. handleStreamLoadFailure moves to the next position in the order, or bumps
 * playerRestartRequest after a pause, and both of these restart the load effect.
 * reconnectCurrentPlayer reloads the same URL. The PlaybackException helpers sort errors by
 * walking the cause chain.
 */
package eu.zallerex.tvplayer

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val IPTV_LOG_TAG = "IptvScreen"
/**
 * One day is 86,400,000 ms. It is multiplied by the catch-up days to find the earliest allowed
 * archive start; 7 days gives 604,800,000 ms.
 */
private const val DAY_MILLIS = 24L * 60L * 60L * 1000L
/**
 * A reconnect that comes less than 3 s after the previous one is dropped, not queued.
 */
private const val PLAYER_RECONNECT_MIN_INTERVAL_MILLIS = 3_000L
/**
 * Caps the growing pause before a new live round. Attempt 1 waits 2 s, attempt 2 waits 4 s, and
 * attempt 5 and later wait 10 s.
 */
private const val AUTOMATIC_LIVE_RETRY_MAX_DELAY_MILLIS = 10_000L

/**
 * The one player of the IPTV screen, shared by the preview and the full-screen view, and what it
 * plays: a channel live, or one of its past programmes from the archive.
 */
internal class IptvPlayback(
    val player: ExoPlayer,
    val channel: MutableState<IptvChannel?> = mutableStateOf(null),
    val archiveProgramme: MutableState<EpgProgramme?> = mutableStateOf(null),
    val fullscreen: MutableState<Boolean> = mutableStateOf(false),
    val playing: MutableState<Boolean> = mutableStateOf(true),
    val connectedServerNumber: MutableState<Int?> = mutableStateOf(null),
    val archiveNotFound: MutableState<Boolean> = mutableStateOf(false),
    val streamRequest: MutableState<Int> = mutableStateOf(0),
    val playerRestartRequest: MutableState<Int> = mutableStateOf(0),
) {
    /**
     * Clearing the archive programme first makes the channel start live. The counter is bumped
     * even for the channel already playing, which forces fresh candidates, a first-round server
     * order and a reload.
     */
    fun play(channel: IptvChannel) {
        archiveProgramme.value = null
        archiveNotFound.value = false
        this.channel.value = channel
        setPlaying(true)
        streamRequest.value += 1
    }

    /** Plays a past programme of the channel; outside its archive window the dialog shows instead. */
    fun playArchive(programme: EpgProgramme, nowEpochMillis: Long = System.currentTimeMillis()) {
        // A missing, blank or non-numeric catch-up value counts as 0, and 0 rejects every
        // programme.
        val catchupDays = channel.value?.catchupDays?.trim()?.toIntOrNull() ?: 0
        // The start must not lie in the future and must not be older than catchupDays days. With 3
        // days and now = 1,000,000,000,000, any start before 999,740,800,000 is refused. Only the
        // start is checked, so a programme still airing passes.
        if (catchupDays <= 0 || programme.startEpochMillis > nowEpochMillis ||
            programme.startEpochMillis < nowEpochMillis - catchupDays * DAY_MILLIS
        ) {
            // Only the flag changes; the programme and stream that were playing keep playing.
            archiveNotFound.value = true
            return
        }
        // The flag is cleared before the switch, so the dialog from an earlier refusal disappears.
        archiveNotFound.value = false
        archiveProgramme.value = programme
        setPlaying(true)
        streamRequest.value += 1
    }

    /**
     * The dialog flag is cleared even when the stream is already live. The stream reloads only if
     * an archive programme was playing, so calling this while live does not interrupt playback.
     */
    fun returnToLive() {
        archiveNotFound.value = false
        if (archiveProgramme.value == null) return
        archiveProgramme.value = null
        streamRequest.value += 1
    }

    /**
     * Reloads whatever is selected. The bumped counter gives a new server order that starts again
     * from its first round.
     */
    fun retry() {
        archiveNotFound.value = false
        streamRequest.value += 1
    }

    /**
     * Keeps the Compose flag and the player in step. The flag is what ON_START restores and what
     * each new stream load applies as playWhenReady.
     */
    fun setPlaying(value: Boolean) {
        playing.value = value
        player.playWhenReady = value
    }
}

/** The stream URLs of a channel or of its past programme, one per server. */
internal fun buildIptvStreamCandidates(
    channel: IptvChannel?,
    archiveProgramme: EpgProgramme?,
    streamMetadata: IptvStorage.StreamMetadata,
): List<IptvStreamCandidate> {
    // With no channel there are no candidates, and the load effect then stops the player.
    if (channel == null) return emptyList()
    val streamUrl = if (archiveProgramme == null) {
        IptvStorage.buildLiveStreamUrl(streamMetadata.liveUrlTemplate, streamMetadata.iptvKey, channel)
    } else {
        IptvStorage.buildArchiveStreamUrl(
            streamMetadata.archiveUrlTemplate, streamMetadata.iptvKey, channel,
            archiveProgramme.startEpochMillis, archiveProgramme.stopEpochMillis
        )
    }
    // The live URL or the archive URL is used, depending on whether a programme is set.
    return IptvStorage.buildStreamCandidates(streamUrl, streamMetadata.serverUrls)
}

/**
 * Creates the player and keeps it playing the current stream: the last working server first, the
 * next one on a load failure, a new round after a pause for live streams. Leaving releases it.
 */
@Composable
internal fun rememberIptvPlayback(
    streamMetadata: IptvStorage.StreamMetadata,
    onConnectedServerChanged: (Int?) -> Unit,
): IptvPlayback {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Built once per composition. The DisposableEffect keyed on it handles release when the
    // composable leaves.
    val player = remember { ExoPlayer.Builder(context).build() }
    val playback = remember(player) { IptvPlayback(player) }
    DisposableEffect(player) { IptvPlayerReleaseDisposable(player, this) }
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Stopping pauses the player without touching playback.playing. On start, the
                // player therefore resumes only if the user had not paused it.
                Lifecycle.Event.ON_STOP -> player.playWhenReady = false
                Lifecycle.Event.ON_START -> player.playWhenReady = playback.playing.value
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        IptvLifecycleObserverDisposable(lifecycle, observer)
    }
    KeepScreenOnWhile(playback.channel.value != null && playback.playing.value)

    // The wrapper writes connectedServerNumber before it forwards the number. Effects read it
    // through .value, so they always reach the latest caller callback without restarting.
    val currentOnConnectedServerChanged = rememberUpdatedState<(Int?) -> Unit> { serverNumber ->
        playback.connectedServerNumber.value = serverNumber
        onConnectedServerChanged(serverNumber)
    }
    val channel = playback.channel.value
    val archiveProgramme = playback.archiveProgramme.value
    val streamRequest = playback.streamRequest.value
    // streamRequest is a key, so a retry or replay rebuilds the list even when the channel and
    // metadata are unchanged.
    val streamCandidates = remember(channel, archiveProgramme, streamMetadata, streamRequest) {
        buildIptvStreamCandidates(channel, archiveProgramme, streamMetadata)
    }
    // Holds candidate indices in the order they are tried. This state and the ones below are
    // recreated for each new candidate list or request.
    val serverOrder = remember(streamCandidates, streamRequest) {
        mutableStateOf(IptvServerFailover.firstRoundOrder(streamCandidates))
    }
    val serverOrderPosition = remember(streamCandidates, streamRequest) { mutableIntStateOf(0) }
    val streamLoadRetryInProgress = remember(streamCandidates, streamRequest) { mutableStateOf(false) }
    val automaticLiveRetryActive = remember(streamCandidates, streamRequest) { mutableStateOf(false) }
    val automaticLiveRetryAttempt = remember(streamCandidates, streamRequest) { mutableStateOf(0) }
    // Not keyed, so the 3 s reconnect limit also applies across channel switches.
    val lastPlayerReconnectAtEpochMillis = remember { mutableStateOf(0L) }
    val observedPlaybackState = remember { mutableStateOf(Player.STATE_IDLE) }

    // Finds the candidate index at the current position. The result is -1 when the order is empty
    // or the position is past its end, and candidate is then null. Example: with order [2, 0, 1]
    // and position 1, the index is 0 and the server number is 1.
    val activeCandidateIndex = serverOrder.value.getOrNull(serverOrderPosition.intValue) ?: -1
    val candidate = streamCandidates.getOrNull(activeCandidateIndex)
    // Only live streams retry in rounds. An archive stream that fails on every server opens the
    // not-found dialog instead.
    val automaticLiveRetryEnabled = archiveProgramme == null
    val currentCleanStreamUrl = rememberUpdatedState(candidate?.streamUrl.orEmpty())
    val currentPlaying = rememberUpdatedState(playback.playing.value)
    val currentPlayerReady = rememberUpdatedState(observedPlaybackState.value == Player.STATE_READY)
    // Builds a log label such as "name (id) Live", or for archive streams " Archiv " followed by
    // the start in seconds.
    val currentStreamLogLabel = rememberUpdatedState(
        "${channel?.channelName} (${channel?.channelId})" +
            (archiveProgramme?.let { " Archiv ${it.startEpochMillis / 1000L}" } ?: " Live")
    )
    val currentAutomaticLiveRetryEnabled = rememberUpdatedState(automaticLiveRetryEnabled)
    val currentOnArchiveServersExhausted = rememberUpdatedState<() -> Unit> { playback.archiveNotFound.value = true }
    val currentActiveServerUrl = rememberUpdatedState(candidate?.serverUrl.orEmpty())
    // The server number counts from 1.
    val currentActiveServerNumber = rememberUpdatedState(activeCandidateIndex + 1)

    // The effect restarts when the position moves to another candidate, when a new request comes
    // in, or when a restart is requested. Disposing the previous run comes first, so its listener
    // is removed before the next one is added.
    DisposableEffect(player, candidate, streamRequest, playback.playerRestartRequest.value) {
        // Any exception from stopping or clearing is swallowed, and no server is reported.
        if (candidate == null) {
            runCatching {
                player.stop()
                player.clearMediaItems()
            }
            currentOnConnectedServerChanged.value.invoke(null)
            return@DisposableEffect IptvSurfaceNoOpDisposable()
        }
        Log.i(
            IPTV_LOG_TAG,
            "IPTV-Stream startet: ${currentStreamLogLabel.value} | Server=${activeCandidateIndex + 1}/${streamCandidates.size} | " +
                "URL=${IptvServerFailover.logUrl(candidate.streamUrl)}"
        )
        // No server is reported while the new stream loads. The listener receives the callback and
        // the server number it can report later.
        currentOnConnectedServerChanged.value.invoke(null)
        player.setMediaItem(MediaItem.fromUri(candidate.streamUrl))
        player.prepare()
        // Uses the latest playing flag, so a user who paused stays paused after a failover.
        player.playWhenReady = currentPlaying.value
        IptvPlayerRegistry.register(player, candidate.streamUrl) { lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        // Both the retry flag captured at this start and its latest value are passed in.
        // handleStreamLoadFailure retries in rounds only when both are true. Failover counts as
        // available only with more than one candidate.
        val listener = IptvFullscreenPlayerListener(
            activeCandidateIndex = activeCandidateIndex,
            streamCandidates = streamCandidates,
            cleanStreamUrl = candidate.streamUrl,
            exoPlayer = player,
            currentStreamLogLabel = currentStreamLogLabel,
            lastPlayerReconnectAtEpochMillis = lastPlayerReconnectAtEpochMillis,
            currentPlaying = currentPlaying,
            serverFailoverAvailable = streamCandidates.size > 1,
            streamLoadRetryInProgress = streamLoadRetryInProgress,
            serverOrderPosition = serverOrderPosition,
            serverOrder = serverOrder,
            currentAutomaticLiveRetryEnabled = currentAutomaticLiveRetryEnabled,
            automaticLiveRetryEnabled = automaticLiveRetryEnabled,
            scope = scope,
            automaticLiveRetryActive = automaticLiveRetryActive,
            automaticLiveRetryAttempt = automaticLiveRetryAttempt,
            currentCleanStreamUrl = currentCleanStreamUrl,
            currentPlayerReady = currentPlayerReady,
            playerRestartRequest = playback.playerRestartRequest,
            currentOnArchiveServersExhausted = currentOnArchiveServersExhausted,
            onPlaybackEnded = { playback.returnToLive() },
            observedPlaybackState = observedPlaybackState,
            currentActiveServerUrl = currentActiveServerUrl,
            currentOnConnectedServerChanged = currentOnConnectedServerChanged,
            currentActiveServerNumber = currentActiveServerNumber,
        )
        player.addListener(listener)
        IptvSurfaceListenerDisposable(player, listener, currentOnConnectedServerChanged)
    }
    return playback
}

/**
 * Prepares the same URL again, at most once every few seconds; behind the live window it starts
 * from the default position.
 */
internal fun reconnectCurrentPlayer(
    streamUrl: String,
    lastPlayerReconnectAtEpochMillis: MutableState<Long>,
    currentPlaying: State<Boolean>,
    exoPlayer: ExoPlayer,
    reason: String,
    forceDefaultPosition: Boolean,
) {
    // The timestamp is stored before reloading, so a reconnect that fails still blocks the next
    // one for 3 s. Example: if the last reconnect was at 10,000, a call at 12,500 returns early
    // and a call at 13,000 goes ahead.
    val now = System.currentTimeMillis()
    if (now - lastPlayerReconnectAtEpochMillis.value < PLAYER_RECONNECT_MIN_INTERVAL_MILLIS) return
    lastPlayerReconnectAtEpochMillis.value = now
    Log.i(IPTV_LOG_TAG, "IPTV-Player wird neu verbunden: $reason | URL=${IptvServerFailover.logUrl(streamUrl)}")
    exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
    // The seek comes before prepare, so loading starts at the default position instead of the
    // stale one.
    if (forceDefaultPosition) exoPlayer.seekToDefaultPosition()
    exoPlayer.prepare()
    exoPlayer.playWhenReady = currentPlaying.value
}

/**
 * A stream failed to load: the next server in the order takes over; with every server tried, a
 * live stream starts a new round after a pause and an archive stream reports that it is not found.
 */
internal fun handleStreamLoadFailure(
    streamUrl: String,
    activeCandidateIndex: Int,
    streamCandidates: List<IptvStreamCandidate>,
    serverFailoverAvailable: Boolean,
    streamLoadRetryInProgress: MutableState<Boolean>,
    serverOrderPosition: MutableIntState,
    serverOrder: MutableState<List<Int>>,
    currentAutomaticLiveRetryEnabled: State<Boolean>,
    automaticLiveRetryEnabled: Boolean,
    scope: CoroutineScope,
    automaticLiveRetryActive: MutableState<Boolean>,
    automaticLiveRetryAttempt: MutableState<Int>,
    currentCleanStreamUrl: State<String>,
    currentPlayerReady: State<Boolean>,
    playerRestartRequest: MutableState<Int>,
    currentOnArchiveServersExhausted: State<() -> Unit>,
    reason: String,
) {
    // Advances while positions remain after the current one. With an order of 3, failures at
    // positions 0 and 1 move on, and a failure at 2 falls through. With a single candidate the
    // code goes straight to the checks below.
    if (serverFailoverAvailable && serverOrderPosition.intValue < serverOrder.value.lastIndex) {
        Log.w(
            IPTV_LOG_TAG,
            "$reason | Server ${activeCandidateIndex + 1}/${streamCandidates.size} fällt aus, nächster Server wird versucht."
        )
        // Changing the position changes the candidate, which restarts the load effect with the
        // next server.
        serverOrderPosition.intValue += 1
        return
    }
    // An archive stream, or a stream whose retry flag has since turned off, reports exhaustion
    // instead of retrying.
    if (!(automaticLiveRetryEnabled && currentAutomaticLiveRetryEnabled.value)) {
        Log.w(IPTV_LOG_TAG, "$reason | Kein Server liefert den Archiv-Stream.")
        currentOnArchiveServersExhausted.value.invoke()
        return
    }
    // Further failures during the pause schedule no second retry. The flag is cleared only when
    // the coroutine goes on, or when the keyed remember recreates it.
    if (streamLoadRetryInProgress.value) return
    streamLoadRetryInProgress.value = true
    automaticLiveRetryActive.value = true
    automaticLiveRetryAttempt.value += 1
    // The attempt count is not reset by the restart below, so the pauses grow across rounds. The
    // third round waits 6 s.
    val retryDelay = (automaticLiveRetryAttempt.value * 2_000L).coerceAtMost(AUTOMATIC_LIVE_RETRY_MAX_DELAY_MILLIS)
    Log.w(IPTV_LOG_TAG, "$reason | Alle Server fehlgeschlagen, neuer Versuch in $retryDelay ms.")
    // Runs in the composition's scope, so leaving the screen cancels the pending retry.
    scope.launch {
        delay(retryDelay)
        // A channel switched meanwhile has its own stream; a stream that recovered needs no retry.
        if (currentCleanStreamUrl.value != streamUrl || currentPlayerReady.value) return@launch
        streamLoadRetryInProgress.value = false
        // Resets to a full round. The restart counter is bumped so the effect reloads even if
        // position 0 points at the candidate that just failed.
        serverOrder.value = IptvServerFailover.fullRoundOrder(streamCandidates)
        serverOrderPosition.intValue = 0
        playerRestartRequest.value += 1
    }
}

/**
 * Lists the exception itself first, then each cause, until a cause is null.
 */
private fun PlaybackException.causes(): Sequence<Throwable> = generateSequence<Throwable>(this) { it.cause }

/**
 * Matches either the error code or any cause in the chain.
 */
internal fun PlaybackException.isIptvBehindLiveWindowError(): Boolean =
    errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW || causes().any { it is BehindLiveWindowException }

/** HLS reports a playlist that stops refreshing as PlaylistStuckException. */
internal fun PlaybackException.isIptvPlaylistStuckError(): Boolean =
    causes().any { it.javaClass.simpleName == "PlaylistStuckException" }

/**
 * Matches when any cause is an HTTP data source error or any IOException.
 */
internal fun PlaybackException.isIptvTransientSourceLoadError(): Boolean =
    causes().any { it is HttpDataSource.HttpDataSourceException || it is IOException }

/**
 * Gives readable state names for logs; unknown values appear as their number.
 */
internal fun iptvPlaybackStateLabel(playbackState: Int): String = when (playbackState) {
    Player.STATE_IDLE -> "IDLE"
    Player.STATE_BUFFERING -> "BUFFERING"
    Player.STATE_READY -> "READY"
    Player.STATE_ENDED -> "ENDED"
    else -> playbackState.toString()
}
