/*
 * Builds an ExoPlayer listener that copies playback status into Compose state holders and decides
 * what happens when an item finishes. Playing, ready, index, position and duration state follow
 * the player's callbacks. When playback reaches STATE_ENDED, the player either closes or, if a
 * serial playlist or auto-advance allows it and a next item exists, hands onRequestContentChange a
 * block that seeks to that item, starts it, resets position and duration, and restarts the overlay
 * timer. A shared end-in-progress flag is set on that first ENDED callback and cleared again by
 * READY or by a media item transition.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal fun MediathekPlayerListener(
    exoPlayer: ExoPlayer,
    hasSerialPlaylist: Boolean,
    session: MediathekPlayerSession,
    onRequestContentChange: (() -> Unit) -> Unit,
    onClose: () -> Unit,
    playerReady: MutableState<Boolean>,
    durationMs: MutableState<Long>,
    playbackEndActionInProgress: MutableState<Boolean>,
    currentIndex: MutableIntState,
    currentPositionMs: MutableState<Long>,
    isPlaying: MutableState<Boolean>,
    hiddenSeekDirection: MutableIntState,
    overlayVisible: MutableState<Boolean>,
    overlayInteractionId: MutableIntState
): Player.Listener {
    return object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            playerReady.value = playbackState == Player.STATE_READY
            // Clamped at zero because the player reports a negative duration while it is unknown.
            durationMs.value = exoPlayer.duration.coerceAtLeast(0L)
            if (playbackState == Player.STATE_READY) {
                playbackEndActionInProgress.value = false
            }
            // The flag makes only the first ENDED callback act, until READY or a transition clears
            // it.
            if (playbackState == Player.STATE_ENDED && !playbackEndActionInProgress.value) {
                playbackEndActionInProgress.value = true
                // Falls back to the tracked index if the player's index lies outside the session
                // playlist.
                val endedIndex = exoPlayer.currentMediaItemIndex
                    .takeIf { it in session.playlist.indices }
                    ?: currentIndex.intValue
                val nextIndex = endedIndex + 1
                val canPlayNext = hasSerialPlaylist || session.autoAdvanceAllItems
                // Example: with five items, ending index 4 gives nextIndex 5, outside 0..4, so the
                // player closes.
                if (!canPlayNext || nextIndex !in session.playlist.indices) {
                    onClose()
                } else {
                    // The seek runs inside the callback, so the caller controls when the switch
                    // actually happens.
                    onRequestContentChange {
                        exoPlayer.seekTo(nextIndex, 0L)
                        exoPlayer.playWhenReady = true
                        exoPlayer.play()
                        currentPositionMs.value = 0L
                        durationMs.value = 0L
                        isPlaying.value = true
                        restartOverlayTimer(hiddenSeekDirection, overlayVisible, overlayInteractionId)
                    }
                }
            }
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            isPlaying.value = playing
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            playbackEndActionInProgress.value = false
            // Clamped so a negative player index never reaches the shared index state.
            currentIndex.intValue = exoPlayer.currentMediaItemIndex.coerceAtLeast(0)
            currentPositionMs.value = 0L
            durationMs.value = exoPlayer.duration.coerceAtLeast(0L)
            restartOverlayTimer(hiddenSeekDirection, overlayVisible, overlayInteractionId)
        }
    }
}
