/*
 * Reacts to ExoPlayer errors and state changes for the fullscreen IPTV player. Each error is
 * logged, with its HTTP status if one appears in the cause chain, and then routed. Live-window and
 * stuck-playlist errors reconnect the same stream, while source and IO errors go to the shared
 * load-failure handler together with the retry and server-order state. State changes are mirrored
 * into observedPlaybackState, a ready player marks its server working and reports it, and a
 * pending automatic retry is cleared once playback resumes. Plain constructor values stay fixed,
 * while the State holders are read at call time and so reflect the latest values.
 */
package eu.zallerex.tvplayer

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * The stream URL, candidate index and failover flag are bound when the listener is built and stay
 * the same for its whole lifetime.
 */
class IptvFullscreenPlayerListener(
    private val activeCandidateIndex: Int,
    private val streamCandidates: List<IptvStreamCandidate>,
    private val cleanStreamUrl: String,
    private val exoPlayer: ExoPlayer,
    private val currentStreamLogLabel: State<String>,
    private val lastPlayerReconnectAtEpochMillis: MutableState<Long>,
    private val currentPlaying: State<Boolean>,
    private val serverFailoverAvailable: Boolean,
    private val streamLoadRetryInProgress: MutableState<Boolean>,
    private val serverOrderPosition: MutableIntState,
    private val serverOrder: MutableState<List<Int>>,
    private val currentAutomaticLiveRetryEnabled: State<Boolean>,
    private val automaticLiveRetryEnabled: Boolean,
    private val scope: CoroutineScope,
    private val automaticLiveRetryActive: MutableState<Boolean>,
    private val automaticLiveRetryAttempt: MutableState<Int>,
    private val currentCleanStreamUrl: State<String>,
    private val currentPlayerReady: State<Boolean>,
    private val playerRestartRequest: MutableState<Int>,
    private val currentOnArchiveServersExhausted: State<() -> Unit>,
    private val onPlaybackEnded: () -> Unit,
    private val observedPlaybackState: MutableState<Int>,
    private val currentActiveServerUrl: State<String>,
    private val currentOnConnectedServerChanged: State<(Int?) -> Unit>,
    private val currentActiveServerNumber: State<Int>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Walks the cause chain until a null cause and keeps the first invalid-response-code
        // exception, so a wrapped HTTP error is still found.
        val httpError = generateSequence<Throwable>(error) { throwable -> throwable.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        // For example, a 404 yields " (HTTP 404)", and without an HTTP cause nothing is appended.
        val statusPart = httpError?.responseCode?.let { " (HTTP $it)" }.orEmpty()
        // The server is logged as a one-based position, so index 0 of 3 candidates logs
        // Server=1/3.
        val logMessage = "IPTV-Fullscreen-Player-Fehler: " +
            "${error.errorCodeName}$statusPart | ${currentStreamLogLabel.value} | " +
            "Server=${activeCandidateIndex + 1}/${streamCandidates.size} | " +
            "URL=${IptvServerFailover.logUrl(cleanStreamUrl)}"
        Log.w("IptvScreen", logMessage, error)
        // Branches are checked in order and the first match wins, and an error that matches none
        // is only logged.
        when {
            error.isIptvBehindLiveWindowError() -> {
                reconnectCurrentPlayer(
                    streamUrl = cleanStreamUrl,
                    lastPlayerReconnectAtEpochMillis = lastPlayerReconnectAtEpochMillis,
                    currentPlaying = currentPlaying,
                    exoPlayer = exoPlayer,
                    reason = "BehindLiveWindowException erkannt: ${error.errorCodeName}",
                    forceDefaultPosition = true
                )
            }
            error.isIptvPlaylistStuckError() -> {
                reconnectCurrentPlayer(
                    streamUrl = cleanStreamUrl,
                    lastPlayerReconnectAtEpochMillis = lastPlayerReconnectAtEpochMillis,
                    currentPlaying = currentPlaying,
                    exoPlayer = exoPlayer,
                    reason = "PlaylistStuckException erkannt: ${error.errorCodeName}",
                    forceDefaultPosition = false
                )
            }
            // Any IO error code also lands here through its ERROR_CODE_IO_ name prefix, even when
            // the transient check does not match.
            error.isIptvTransientSourceLoadError() ||
                error.errorCodeName.startsWith("ERROR_CODE_IO_") -> {
                handleStreamLoadFailure(
                    streamUrl = cleanStreamUrl,
                    activeCandidateIndex = activeCandidateIndex,
                    streamCandidates = streamCandidates,
                    serverFailoverAvailable = serverFailoverAvailable,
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
                    playerRestartRequest = playerRestartRequest,
                    currentOnArchiveServersExhausted = currentOnArchiveServersExhausted,
                    reason = "Source-/HTTP-Fehler erkannt: ${error.errorCodeName}"
                )
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The state is stored before any other step, so observers see every state, including ones
        // that trigger no further action.
        observedPlaybackState.value = playbackState
        // Only the ready state marks the server working and reports its number, and other states
        // report nothing here.
        if (playbackState == Player.STATE_READY) {
            IptvServerFailover.markWorking(currentActiveServerUrl.value)
            currentOnConnectedServerChanged.value.invoke(currentActiveServerNumber.value)
        }
        Log.d(
            "IptvScreen",
            "IPTV-Fullscreen-Player-State: ${iptvPlaybackStateLabel(playbackState)}, " +
                "isPlaying=${exoPlayer.isPlaying}, playWhenReady=${exoPlayer.playWhenReady}, " +
                "position=${exoPlayer.currentPosition}"
        )
        // A ready or already playing player ends a pending automatic retry, which clears both
        // retry flags and resets the attempt counter to zero.
        if (automaticLiveRetryActive.value && (playbackState == Player.STATE_READY || exoPlayer.isPlaying)) {
            automaticLiveRetryActive.value = false
            streamLoadRetryInProgress.value = false
            automaticLiveRetryAttempt.value = 0
            Log.i(
                "IptvScreen",
                "IPTV-Fullscreen-Live-Retry erfolgreich: Stream ist wieder abspielbereit."
            )
        }
        // Ended counts as the end of playback only while currentPlaying holds true, and otherwise
        // it is ignored here.
        if (playbackState == Player.STATE_ENDED && currentPlaying.value) {
            onPlaybackEnded()
        }
    }
}
