package eu.zallerex.tvplayer

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment

/** The IPTV tests' shared steps: an account's stored IPTV data, and a screen under the driver. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class)
internal object IptvTestSupport {
    private val defaultProgrammePanel = iptvProgrammePanelSlot

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Forgets what an earlier test stored: the data store outlives a test. */
    fun reset() = runBlocking {
        context.appDataStore.edit { it.clear() }
        iptvProgrammePanelSlot = defaultProgrammePanel
    }

    /** Stores the account's device token and its check_iptv_lists answer as the start check does. */
    fun login(email: String, token: String) = runBlocking {
        val answer = StartupApi.checkIptvLists(token = token, email = email)
        check(answer.optString("state") == "ok") { answer.toString() }
        context.appDataStore.edit { preferences ->
            preferences[AppPreferenceKeys.API_TOKEN] = token
            preferences[AppPreferenceKeys.MAIL] = email
            applyCheckIptvData(
                preferences,
                answer.optString("dev_u18"),
                answer.optString("iptv_key"),
                answer.optJSONArray("iptv_epg_url").strings(),
                answer.optJSONArray("IPTV_SERVER_URL").strings(),
                answer.optString("iptv_live_url_logik"),
                answer.optString("iptv_archiv_url_logik"),
                answer.optString("iptv_logo_url"),
                answer.getJSONObject("iptv_land_code"),
                answer.getJSONObject("iptv_land_translate"),
                answer.getJSONObject("iptv_groups_translate"),
                answer.getJSONObject("iptv_channels"),
            )
        }
    }

    private fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }

    /** Starts an activity that shows [content], driven like a TV remote. */
    fun show(content: @Composable () -> Unit): AppDriver {
        val driver = AppDriver(ComponentActivity::class.java)
        // A UI dispatcher of this test's Choreographer: Compose keeps the one of the JVM's first test.
        WindowRecomposerPolicy.setFactory { view ->
            val ui = AndroidUiDispatcher::class.java
                .getDeclaredConstructor(Choreographer::class.java, Handler::class.java)
                .apply { isAccessible = true }
                .newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper()))
            view.createLifecycleAwareWindowRecomposer(ui + ui.frameClock)
        }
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
