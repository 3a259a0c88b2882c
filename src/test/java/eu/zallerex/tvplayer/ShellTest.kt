/*
 * Drives MainActivity under Robolectric with remote-style key presses against local stub servers,
 * and checks the start sequence, the home screen, the drawer, the subscription and no-network
 * screens, and crash recovery. Each test nests Stubs and an AppDriver in use blocks, so both close
 * even when an assertion fails. Setup grants the permissions and storage access a user would grant
 * and resets the IPTV test state. Teardown clears the splash flag. Logins, stored channels and
 * crash records are written before the AppDriver is created, so the first screen already reflects
 * them.
 */
package eu.zallerex.tvplayer

import android.Manifest
import android.app.AppOpsManager
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The app's start and shell, driven from MainActivity like a remote. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * A getter rather than a stored field, so each access fetches the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    @Before
    fun deviceAsTheSystemSetsItUp() {
        // The permissions a user grants in the system's own screens.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Registers an external directory, so the app sees shared storage as present.
        ShadowEnvironment.addExternalDir("sdcard")
        // Allows the operation in OP_MANAGE_EXTERNAL_STORAGE for this app's uid and package, which
        // is the system-screen grant of all-files access.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(OP_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Clears IPTV state left by an earlier test, so logins and recorded channels do not leak
        // between tests.
        IptvTestSupport.reset()
    }

    @After
    fun resetState() {
        // AppState holds this flag outside the activity, so without the reset the next test would
        // start after the splash instead of with it.
        AppState.splashWasShown = false
    }

    @Test
    fun splashThenHomeWithSetupMessageTheDrawerMovesToAppsAndHomeKeyReturns() {
        Stubs().start().use {
            AppDriver(MainActivity::class.java).use { d ->
                d.waitForText(text(R.string.home_setup_message))
                d.press("left")
                // Left opens the drawer. Waiting for the file-manager entry proves the drawer is
                // shown, and the focused entry must read the home label twice.
                assertEquals("Startseite Startseite", d.waitForText(text(R.string.menu_file_manager)).focused)
                d.press("down")
                d.press("left")
                // These three presses open the Apps screen; with no apps to list, it shows its
                // empty message.
                d.press("center")
                d.waitForText(text(R.string.apps_empty))
                // The empty screen holds the focus: Left opens the drawer, Back closes it, Back again goes Home.
                d.press("left")
                d.waitFor { it.focused == text(R.string.menu_apps) }
                d.press("back")
                d.waitFor { it.focused == text(R.string.apps_empty) }
                d.press("back")
                d.waitForText(text(R.string.home_setup_message))
                // The same path reopens Apps, so the Home key is tested from a screen other than
                // Home.
                listOf("left", "down", "left", "center").forEach(d::press)
                d.waitForText(text(R.string.apps_empty))
                // The remote's Home key returns Home.
                d.key(KeyEvent.KEYCODE_HOME)
                d.waitForText(text(R.string.home_setup_message))
            }
        }
    }

    @Test
    fun noNetworkScreenRetryBringsHomeOnceTheServerAnswers() {
        // Points the account endpoint at a local address that is expected not to answer, so the
        // first start lands on the no-network screen. Stubs().start() later sets the zallerex.*
        // properties it prints, so the retry reaches the started servers.
        System.setProperty("zallerex.account_endpoint", "http://127.0.0.1:9/api")
        AppDriver(MainActivity::class.java).use { d ->
            // The retry button has the focus, so the first OK retries.
            d.waitFor { it.focused == text(R.string.no_network_retry) }
            Stubs().start().use {
                d.press("center")
                d.waitForText(text(R.string.home_setup_message))
            }
        }
    }

    @Test
    fun homeShowsTheAccountsCardsTheRecentChannelWithNowNextAndTheTopViews() {
        Stubs().start().use {
            IptvTestSupport.login("active@example.com", "dev-active-0001")
            val country = IptvChannelListParser.parseCountries(runBlocking { IptvStorage.readChannelListJson(app) })
                .first { it.channels.isNotEmpty() }
            // Destructuring takes the first two channels and throws IndexOutOfBoundsException if
            // the country has fewer than two.
            val (channel, older) = country.channels
            // The older one is watched first; the last watched (also the IPTV screen's own last choice) heads the list.
            runBlocking { IptvStorage.recordChannelOpened(app, country.countryKey, older) }
            runBlocking { IptvStorage.recordChannelOpened(app, country.countryKey, channel) }
            AppDriver(MainActivity::class.java).use { d ->
                d.waitForText(channel.channelName)
                // Sintel is a title from the top-views preview; waiting for it confirms that this
                // part of home has loaded before the checks.
                val home = d.waitForText("Sintel")
                for (id in listOf(R.string.menu_iptv, R.string.menu_mediathek, R.string.home_iptv_recently_watched, R.string.home_mediathek_preview_title)) {
                    assertTrue(home.toString(), home.has(text(id)))
                }
                // The recent channel with its current and next programme from the stand-in's guide.
                assertTrue(home.toString(), home.texts.any { it.startsWith(channel.channelName) && "Jetzt:" in it && "Danach:" in it })
                d.press("down")
                // Two presses down put the focus on the most recent channel, the one opened last
                // in the code above.
                d.press("down")
                assertTrue(d.screen().toString(), d.screen().focused.orEmpty().startsWith(channel.channelName))
                // The older channel opens the IPTV screen on itself.
                d.press("down")
                assertTrue(d.screen().toString(), d.screen().focused.orEmpty().startsWith(older.channelName))
                d.press("center")
                // The player is pointed at a URI ending in the channel id plus .wav, which shows
                // the older channel, not the recent one, is playing.
                d.waitFor { IptvTestSupport.playerUri()?.endsWith("/${older.channelId}.wav") == true }
                assertEquals(Screen.IPTV, AppState.currentScreen.value)
            }
        }
    }

    @Test
    fun aTopViewsItemOnHomeOpensItsArticle() {
        Stubs().start().use {
            IptvTestSupport.login("active@example.com", "dev-active-0001")
            val country = IptvChannelListParser.parseCountries(runBlocking { IptvStorage.readChannelListJson(app) })
                .first { it.channels.isNotEmpty() }
            runBlocking { IptvStorage.recordChannelOpened(app, country.countryKey, country.channels.first()) }
            AppDriver(MainActivity::class.java).use { d ->
                d.waitForText("Sintel")
                // Recent channel -> the preview's first item beside it.
                listOf("down", "down", "right").forEach(d::press)
                val item = d.screen().focused.orEmpty()
                // Loads the top views directly to learn the expected first title. The cast fails
                // the test if the load did not return Success.
                val top = runBlocking { StartupRepository(app).loadMediathekTopViews() }
                val title = (top as StartupRepository.MediathekTopViewsLoadResult.Success).items.first().title
                assertTrue(d.screen().toString(), item.startsWith(title))
                d.press("center")
                d.waitFor { AppState.currentScreen.value == Screen.MEDIATHEK_ARTICLE && it.has(title) && !it.has(text(R.string.home_mediathek_preview_title)) }
            }
        }
    }

    @Test
    fun expiredSubscriptionShowsItsMessageAndTheRecheckReportsItStillExpired() {
        Stubs().start().use {
            // Stores an expired account directly, with every other login field left empty.
            runBlocking { AccountStorage.saveLogin(app, "expired@example.com", "", "", "", "", "", "", "dev-expired-0002") }
            AppDriver(MainActivity::class.java).use { d ->
                d.waitForText(text(R.string.home_subscription_expired_title))
                d.press("down")
                d.press("down")
                assertEquals(text(R.string.home_subscription_check), d.screen().focused)
                d.press("center")
                // Only the text before the first parenthesis is matched, so whatever the resource
                // puts after it is not compared.
                d.waitForText(text(R.string.home_subscription_still_expired).substringBefore("("))
                // The drawer offers no content screens while the subscription has expired.
                d.press("left")
                val drawer = d.waitForText(text(R.string.menu_file_manager))
                // Neither the IPTV nor the Mediathek entry may appear, checked by prefix, since
                // drawer entries can carry more text after the label.
                assertTrue(drawer.toString(), drawer.texts.none { it.startsWith(text(R.string.menu_iptv)) || it.startsWith(text(R.string.menu_mediathek)) })
            }
        }
    }

    @Test
    fun aCrashOfTheLastRunIsShownAtTheNextStart() {
        // Writes a pending crash record. commit writes it synchronously, so it is stored before
        // the activity starts and reads it.
        app.getSharedPreferences("app_crash_recovery", 0).edit().putBoolean("pending", true)
            .putString("error_type", "IllegalStateException").putString("message", "kaputt")
            .putString("thread_name", "main").putLong("occurred_at", 1L).commit()
        Stubs().start().use {
            AppDriver(MainActivity::class.java).use { d ->
                val screen = d.waitForText(text(R.string.global_error_recovery_details))
                // The recovery screen shows the error type and message joined as type colon
                // message.
                assertTrue(screen.toString(), screen.has("IllegalStateException: kaputt"))
                d.press("center")
                // OK closes the recovery screen, and the normal home content follows.
                d.waitFor { !it.has(text(R.string.global_error_recovery_details)) && it.has(text(R.string.home_setup_message)) }
            }
        }
    }

    private companion object {
        const val OP_MANAGE_EXTERNAL_STORAGE = 92
    }
}
