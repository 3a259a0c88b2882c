/*
 * On dispose, removes the fullscreen listener from the player and then reports a null server
 * through the current callback.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

class IptvSurfaceListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: IptvFullscreenPlayerListener,
    private val currentOnConnectedServerChanged: State<(Int?) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first, so no later state change can report a server after the
        // null.
        exoPlayer.removeListener(listener)
        // Kein verbundener Server mehr.
        currentOnConnectedServerChanged.value.invoke(null)
    }
}
