/*
 * Cleanup run when the player's disposable effect leaves composition: it detaches the listener,
 * reports final progress, then stops and releases the ExoPlayer.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposeResult(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val session: MediathekPlayerSession,
    private val scope: DisposableEffectScope,
    private val onProgress: (MediathekPlaybackEntry, Long, Long) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        // Trailers report no progress; otherwise the current item index picks the playlist entry,
        // and an index with no entry skips the report.
        if (!session.isTrailer) {
            session.playlist.getOrNull(exoPlayer.currentMediaItemIndex)?.let {
                // Negative values, such as an unknown duration, are reported as zero.
                onProgress(
                    it,
                    exoPlayer.currentPosition.coerceAtLeast(0L),
                    exoPlayer.duration.coerceAtLeast(0L),
                )
            }
        }
        // Stop and detach the player before releasing it; failures here must not prevent release().
        runCatching {
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.clearVideoSurface()
        }
        // Release comes last, after progress was read from the player.
        exoPlayer.release()
    }
}
