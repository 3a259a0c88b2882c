/*
 * Launches the captured entry's package through launchInstalledApp with the given context.
 */
package eu.zallerex.tvplayer

import android.content.Context

internal class LaunchAppAction(
    private val context: Context,
    private val app: InstalledAppEntry,
) : () -> Unit {
    override fun invoke() {
        launchInstalledApp(context, app.packageName)
    }
}
