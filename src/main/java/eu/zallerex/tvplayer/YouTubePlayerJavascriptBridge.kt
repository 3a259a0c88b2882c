/*
 * Forwards YouTube player events from a WebView's script to the three lambdas given at
 * construction, passing arguments through unchanged.
 */
package eu.zallerex.tvplayer

import android.webkit.JavascriptInterface

internal class YouTubePlayerJavascriptBridge(
    private val onReady: (Double) -> Unit,
    private val onProgress: (Double, Double, Int) -> Unit,
    private val onError: (Int) -> Unit,
) {
    /**
     * Only methods carrying this annotation can be called from the page's JavaScript.
     */
    @JavascriptInterface
    fun onPlayerReady(durationSeconds: Double) { onReady(durationSeconds) }

    @JavascriptInterface
    fun onPlayerProgress(currentSeconds: Double, durationSeconds: Double, state: Int) {
        onProgress(currentSeconds, durationSeconds, state)
    }

    @JavascriptInterface
    fun onPlayerError(errorCode: Int) { onError(errorCode) }
}
