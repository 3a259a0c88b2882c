package eu.zallerex.tvplayer

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Entfernt beim Beenden den Tasten-Listener der Root-View. */
internal class RootKeyListenerDisposable(
    private val rootView: View
) : DisposableEffectResult {
    override fun dispose() {
        // This clears any key listener on the root view, not only this one.
        rootView.setOnKeyListener(null)
    }
}
