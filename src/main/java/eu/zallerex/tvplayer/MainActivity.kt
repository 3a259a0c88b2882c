package eu.zallerex.tvplayer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import eu.zallerex.tvplayer.ui.theme.ZalleRexTheme
import java.lang.ref.WeakReference

/**
 * Full-screen entry activity. Keeps a single live instance and forwards
 * launcher starts to the home instance when the app is the default launcher.
 */
class MainActivity : ComponentActivity() {

    companion object {
        private var activeInstance: WeakReference<MainActivity>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate so it is already in place during state restore.
        AppCrashRecovery.install(applicationContext)
        super.onCreate(savedInstanceState)

        // Returns before registering as the active instance, so the live home instance is never
        // finished.
        if (shouldForwardToHomeInstance(savedInstanceState)) {
            forwardToHomeInstance()
            return
        }

        // Only one instance stays alive. The identity check keeps a re-created activity from
        // finishing itself.
        activeInstance?.get()
            ?.takeIf { it !== this && !it.isFinishing }
            ?.finish()
        activeInstance = WeakReference(this)

        // Draw edge-to-edge and hide the system bars.
        enableImmersiveFullscreen()
        // After a crash in the previous process, go back to the home screen
        // and show the crash fallback.
        val pendingCrash = AppCrashRecovery.consumePendingCrash(applicationContext)
        if (pendingCrash != null) {
            AppState.goHome()
        } else {
            AppState.navigate(Screen.HOME)
        }

        setContent {
            LaunchedEffect(Unit) {
                // Load the saved theme mode and apply it.
                AppSettingsStorage.loadAndApplyThemeMode(this@MainActivity.applicationContext)
            }
            ZalleRexTheme(mode = AppState.themeMode.value) {
                AppRoot(
                    showCrashFallback = pendingCrash != null,
                    crashNotice = pendingCrash
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        enableImmersiveFullscreen()
    }

    override fun onDestroy() {
        // A newer instance may already have replaced the reference, so clear it only if it still
        // points here.
        if (activeInstance?.get() === this) activeInstance = null
        super.onDestroy()
    }

    private fun shouldForwardToHomeInstance(savedInstanceState: Bundle?): Boolean {
        // Re-created activities are never forwarded.
        if (savedInstanceState != null) return false
        val launchIntent = intent ?: return false
        // Home intents are excluded so the forwarded start is not forwarded again.
        val launcherLaunch = launchIntent.action == Intent.ACTION_MAIN &&
            !launchIntent.hasCategory(Intent.CATEGORY_HOME) &&
            (launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER) ||
                launchIntent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        return launcherLaunch &&
            runCatching { LauncherManager.isDefaultLauncher(this) }.getOrDefault(false)
    }

    private fun forwardToHomeInstance() {
        val homeIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivity(homeIntent) }
        // Finishes even if starting the home intent fails.
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableImmersiveFullscreen()
    }

    private fun enableImmersiveFullscreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    // A new intent returns to the home screen in full screen.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        enableImmersiveFullscreen()
        AppState.goHome()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Return to the home screen when the user leaves the activity.
        AppState.goHome()
    }
}
