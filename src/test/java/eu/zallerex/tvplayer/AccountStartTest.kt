/*
 * Starts MainActivity under AppDriver with a login already saved through AccountStorage, then
 * checks what the app shows and what it stores once its start finishes against the Stubs server.
 * Before each test, the DataStore and AppState are cleared, so no account or splash state carries
 * over from an earlier test in the same JVM. The tests differ only by the mail and token they
 * save, and the IPTV test compares the stored URLs with stubs.base.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stored account at the app's start, checked against the stand-in account server, the login stored as AccountStorage stores it. */
@RunWith(RobolectricTestRunner::class)
class AccountStartTest {
    companion object {
        /**
         * JUnit needs a class rule to be static, so one Stubs instance serves every test of this
         * class.
         */
        @get:ClassRule @JvmStatic val stubs = Stubs()
    }

    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun stored() = runBlocking { app.appDataStore.data.first() }

    @Before
    fun setUpDevice() = runBlocking<Unit> {
        // Grants the permissions a set-up device has, so the start runs as on such a device.
        AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
        app.appDataStore.edit { it.clear() }
        // AppState outlives a single test in the JVM, so it is reset along with the DataStore.
        AppState.disconnectUser()
        AppState.splashWasShown = false
    }

    private fun start(mail: String, token: String, steps: (AppDriver) -> Unit) {
        // Only mail and token carry values; the six other login fields are stored as empty
        // strings.
        runBlocking { AccountStorage.saveLogin(app, mail, "", "", "", "", "", "", token) }
        // use closes the driver after the steps, even when an assertion in them fails.
        AppDriver(MainActivity::class.java).use(steps)
    }

    @Test
    fun loggedInAccountReachesHomeWithItsAccountDataInTheDrawer() = start("active@example.com", "dev-active-0001") { d ->
        d.waitForText(text(R.string.menu_iptv))
        d.press("left")
        val drawer = d.waitForText("Anna Aktiv")
        // Formatting the message with an empty argument and trimming it leaves its fixed prefix;
        // the drawer line must start with it and also contain 2099.
        val paidUntil = text(R.string.settings_pay_until_message, "").trim()
        assertTrue(drawer.toString(), drawer.has("10001") && drawer.texts.any { it.startsWith(paidUntil) && "2099" in it })
        // the Mediathek start list was preloaded under the splash and kept; the account's name counts
        assertTrue(AppState.mediathekListUiState.value.items.isNotEmpty())
        assertTrue(AppState.startupCheckResult.value.run { hasMediathekList && hasAnyPlaylist && hasCompleteAccount })
    }

    @Test
    fun iptvListDataLandsUnderTheKeysIptvStorageAndTheEpgRead() = start("active@example.com", "dev-active-0001") { d ->
        d.waitForText(text(R.string.menu_iptv))
        val stream = runBlocking { IptvStorage.readStreamMetadata(app) }
        assertEquals(listOf("${stubs.base}/iptv/s1", "${stubs.base}/iptv/s2"), stream.serverUrls)
        assertEquals("{IPTV_SERVER_URL}/live/{IPTV-KEY}/{CHANNEL-ID}.wav", stream.liveUrlTemplate)
        assertTrue(stream.archiveUrlTemplate.startsWith("{IPTV_SERVER_URL}/archive/"))
        // The EPG URLs are read raw from the DataStore key and split into a list by parseUrlList.
        assertEquals(listOf("${stubs.base}/files/epg.xml.gz"), IptvStorage.parseUrlList(stored()[AppPreferenceKeys.IPTV_EPG_URL]))
        assertEquals("${stubs.base}/files/img/logo/{CHANNEL-LOGO}", runBlocking { IptvStorage.readDisplayMetadata(app) }.logoUrlTemplate)
    }

    @Test
    fun accountUnknownToTheServerIsWipedBackToTheLoggedOutHome() = start("active@example.com", "dev-gone-9999") { d ->
        d.waitForText(text(R.string.home_setup_message))
        // Null, not empty, shows that the keys were removed.
        assertNull(stored()[AppPreferenceKeys.MAIL])
        assertNull(stored()[AppPreferenceKeys.API_TOKEN])
    }

    @Test
    fun expiredAccountShowsTheMessageAndItsReCheckSaysStillExpired() = start("expired@example.com", "dev-expired-0002") { d ->
        d.waitForText(text(R.string.home_subscription_expired_message, "31.01.2020"))
        val check = text(R.string.home_subscription_check)
        // At most three down presses, and none once the check button holds focus.
        repeat(3) { if (d.screen().focused != check) d.press("down") }
        assertEquals(check, d.screen().focused)
        d.press("center")
        d.waitForText(text(R.string.home_subscription_still_expired, "31.01.2020"))
    }
}
