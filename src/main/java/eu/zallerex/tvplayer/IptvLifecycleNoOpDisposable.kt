/*
 * A disposable result whose dispose does nothing, for lifecycle effects that need no cleanup.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult

class IptvLifecycleNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
