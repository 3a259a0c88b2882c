/*
 * Holds one keep-screen-on request on the current view while active is true, and releases it when
 * active or the view changes or composition ends.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

@Composable
internal fun KeepScreenOnWhile(active: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, active) {
        if (active) {
            KeepScreenOnRegistry.acquire(view)
        }
        onDispose {
            if (active) {
                KeepScreenOnRegistry.release(view)
            }
        }
    }
}
