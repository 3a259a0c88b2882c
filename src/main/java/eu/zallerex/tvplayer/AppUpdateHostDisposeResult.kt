/*
 * Cleans up when a Compose DisposableEffect is disposed: it detaches the lifecycle observer and
 * reports that blocking is off.
 */
package eu.zallerex.tvplayer

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class AppUpdateHostDisposeResult(
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver,
    private val onBlockingChanged: (Boolean) -> Unit,
) : DisposableEffectResult {

    override fun dispose() {
        activity?.lifecycle?.removeObserver(observer)
        // Runs even when activity is null, so every dispose resets blocking to false.
        onBlockingChanged(false)
    }
}
