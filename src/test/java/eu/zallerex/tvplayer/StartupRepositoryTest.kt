package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The startup check (issue 6) against the stand-in account server, with logins stored as AccountStorage stores them. */
@RunWith(RobolectricTestRunner::class)
class StartupRepositoryTest {
    companion object {
        @get:ClassRule @JvmStatic val stubs = Stubs()
    }

    private val context = RuntimeEnvironment.getApplication()
    private val repository = StartupRepository(context)

    @Before
    fun clearStoredData() = runBlocking<Unit> {
        AppDriver.connectNetwork()
        context.appDataStore.edit { it.clear() }
        AppState.disconnectUser()
    }

    private fun login(mail: String, token: String) = runBlocking {
        AccountStorage.saveLogin(context, mail, "", "", "", "", "", "", token)
    }

    private fun stored() = runBlocking { context.appDataStore.data.first() }

    @Test
    fun loggedInAccountIsConnectedWithItsAccountDataAndMediathekPreloaded() = runBlocking {
        login("active@example.com", "dev-active-0001")
        val result = repository.checkStartupData()
        assertTrue(result.isUserConnected && result.userExists && result.iptvChecked && result.mediathekChecked)
        val user = AppState.userState.value
        assertEquals(listOf("Anna Aktiv", "10001", "2099-12-31"), listOf(user.devName, user.devKdnr, user.payUntil))
        assertFalse(user.isSubscriptionExpired())
        assertEquals("10001", stored()[AppPreferenceKeys.DEV_KDNR])
        // the Mediathek start list is preloaded and kept, so a Mediathek account counts as having a list
        assertTrue(AppState.mediathekListUiState.value.items.isNotEmpty())
        assertTrue(result.hasMediathekList && result.hasAnyPlaylist && result.hasCompleteAccount)
    }

    @Test
    fun iptvListDataLandsUnderTheKeysItsReadersUse() {
        login("active@example.com", "dev-active-0001")
        runBlocking { repository.checkStartupData() }
        val p = stored()
        val servers = JSONArray(p[AppPreferenceKeys.IPTV_SERVER_URLS])
        assertEquals(listOf("${stubs.base}/iptv/s1", "${stubs.base}/iptv/s2"), List(servers.length()) { servers.getString(it) })
        assertEquals("{IPTV_SERVER_URL}/live/{IPTV-KEY}/{CHANNEL-ID}.wav", p[AppPreferenceKeys.IPTV_LIVE_URL])
        assertTrue(p[AppPreferenceKeys.IPTV_ARCHIV_URL]!!.startsWith("{IPTV_SERVER_URL}/archive/"))
        assertEquals("${stubs.base}/files/img/logo/{CHANNEL-LOGO}", p[AppPreferenceKeys.IPTV_LOGO_URL])
        assertEquals("${stubs.base}/files/epg.xml.gz", JSONArray(p[AppPreferenceKeys.IPTV_EPG_URL]).getString(0))
        assertTrue(p[AppPreferenceKeys.IPTV_LAND_TRANSLATE]!!.startsWith("{"))
        assertTrue(p[AppPreferenceKeys.IPTV_CHANNELLIST]!!.contains("\"channels\""))
    }

    @Test
    fun accountUnknownToTheServerIsWiped() = runBlocking {
        login("active@example.com", "dev-gone-9999")
        val result = repository.checkStartupData()
        assertFalse(result.isUserConnected)
        assertFalse(AppState.userState.value.isConnected)
        assertNull(stored()[AppPreferenceKeys.MAIL])
        assertNull(stored()[AppPreferenceKeys.API_TOKEN])
    }

    @Test
    fun expiredAccountStaysExpiredOnReCheckAndLosesTheMediathek() = runBlocking {
        login("expired@example.com", "dev-expired-0002")
        val result = repository.checkStartupData()
        assertTrue(result.isUserConnected)
        assertTrue(AppState.userState.value.isSubscriptionExpired())
        assertFalse(result.mediathekEnabled)
        assertEquals(StartupRepository.PageUserCheckResult.EXIST, repository.checkUserDeviceForPage())
        assertTrue(AppState.userState.value.isSubscriptionExpired())
        assertEquals(StartupRepository.MediathekPageLoadResult.Skipped, repository.loadMediathekStartPage(1))
    }
}
