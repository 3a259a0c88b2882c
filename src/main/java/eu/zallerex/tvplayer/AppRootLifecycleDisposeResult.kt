/*
 * Undoes a lifecycle observer registration when a Compose DisposableEffect leaves composition, by
 * removing the observer from the owner that was passed in.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppRootLifecycleDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
