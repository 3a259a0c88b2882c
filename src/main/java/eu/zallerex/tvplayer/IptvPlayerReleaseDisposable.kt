/*
 * On dispose, unregisters the player, stops and clears it, and then releases it. A null player
 * makes disposal a no-op.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

class IptvPlayerReleaseDisposable(
    private val exoPlayer: ExoPlayer?,
    private val thisDisposableEffect: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.let { player ->
            IptvPlayerRegistry.unregister(player)
            // Failures in these steps are swallowed so that release still runs.
            runCatching {
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
                player.clearVideoSurface()
            }
            player.release()
        }
    }
}
