package eu.zallerex.tvplayer

import android.view.View

// Counts open keep-screen-on requests; the flag is cleared only when the last one is released.
internal object KeepScreenOnRegistry {
    /**
     * One count for all views; the flag clears on a view only when every request is gone.
     */
    private var activeRequests = 0
    private val flaggedViews = mutableSetOf<View>()

    fun acquire(view: View) {
        activeRequests += 1
        flaggedViews.add(view)
        view.keepScreenOn = true
    }

    fun release(view: View) {
        // Clamped at zero so an extra release cannot push the count negative.
        activeRequests = (activeRequests - 1).coerceAtLeast(0)
        if (activeRequests == 0) {
            view.keepScreenOn = false
            flaggedViews.forEach { it.keepScreenOn = false }
            flaggedViews.clear()
        }
    }
}
