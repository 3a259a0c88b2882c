/*
 * A disposable result with an empty dispose, for surface effects that need no cleanup.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult

class IptvSurfaceNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
