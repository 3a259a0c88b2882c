package eu.zallerex.tvplayer

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment

/** The IPTV tests' shared steps: an account's stored IPTV data, and a screen under the driver. */
internal object IptvTestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Forgets what an earlier test stored: the data store outlives a test. */
    fun reset() {
        runBlocking { context.appDataStore.edit { it.clear() } }
    }

    /** Stores the account's device token, then loads its IPTV lists as the page check does. */
    fun login(email: String, token: String) = runBlocking {
        context.appDataStore.edit { preferences ->
            preferences[AppPreferenceKeys.API_TOKEN] = token
            preferences[AppPreferenceKeys.MAIL] = email
        }
        check(StartupRepository(context).checkIptvDataForPage() == StartupRepository.PageIptvCheckResult.SUCCESS)
    }

    /**
     * Starts the app from MainActivity as a set-up TV box (permissions granted, default launcher
     * asked), logged in with [token] when given, and waits for Home.
     */
    fun startApp(email: String? = null, token: String? = null): AppDriver {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(OP_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        if (email != null && token != null) runBlocking {
            context.appDataStore.edit { preferences ->
                preferences[AppPreferenceKeys.API_TOKEN] = token
                preferences[AppPreferenceKeys.MAIL] = email
            }
        }
        return AppDriver(MainActivity::class.java).also { it.waitForText("Startseite") }
    }

    /** Starts the app as [startApp] does and opens the IPTV screen through the drawer. */
    fun startAppOnIptv(email: String? = null, token: String? = null): AppDriver = startApp(email, token).also(::openIptv)

    /** From Home: the drawer's TV entry (Home is first, TV below it). */
    fun openIptv(driver: AppDriver) {
        listOf("left", "down", "center").forEach(driver::press)
        driver.waitForText("Stub Eins")
    }

    /** From Home: the drawer's settings button, then Settings' "IPTV playlist" button. */
    fun openPlaylists(driver: AppDriver) {
        driver.press("left")
        repeat(6) { driver.press("down") }
        driver.focus("Einstellungen", "right")
        driver.press("center")
        driver.waitForText("App-Einstellungen")
        driver.focus("Eigene IPTV-Playlist hinzufügen", "right")
        driver.press("center")
        driver.waitForText("Playlist-URL")
    }

    /** Moves focus with [key] until the focused element shows [label]. */
    private fun AppDriver.focus(label: String, key: String) {
        repeat(10) {
            if (screen().focused?.contains(label) == true) return
            press(key)
        }
        throw AssertionError("no focus on $label:\n${screen()}")
    }

    private const val OP_MANAGE_EXTERNAL_STORAGE = 92

    /** Starts an activity that shows [content], driven like a TV remote. */
    fun show(content: @Composable () -> Unit): AppDriver {
        val driver = AppDriver(ComponentActivity::class.java)
        (driver.activity as ComponentActivity).setContent(content = content)
        driver.idle()
        return driver
    }

    /** The IPTV player that plays now (the registry holds it once a stream started). */
    private fun player(): ExoPlayer? {
        val entries = IptvPlayerRegistry::class.java.getDeclaredField("entries").apply { isAccessible = true }
            .get(IptvPlayerRegistry) as List<*>
        val entry = entries.lastOrNull() ?: return null
        return entry.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(entry) as ExoPlayer
    }

    /** The URI of the media item the player was last handed. */
    fun playerUri(): String? = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** From now on, the URIs of every media item handed to the player. */
    fun recordMediaItems(): List<String> {
        val uris = CopyOnWriteArrayList<String>()
        player()!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                mediaItem?.localConfiguration?.uri?.let { uris += it.toString() }
            }
        })
        return uris
    }
}
