package eu.zallerex.tvplayer

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.input.InputManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.os.storage.StorageManager
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.management.OperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.ShadowViewRootImpl

/**
 * Runs an activity under Robolectric the way a TV runs it (1920x1080, no touch mode, window focus) and
 * drives it like a remote: [key]/[press] send keys through the top-most window, [type] types text,
 * [idle]/[waitMs]/[waitFor] let frames, coroutines and worker threads run, [screen] reads what the Compose
 * semantics trees of every window show, [png] saves a picture where native graphics run.
 * Fake time is paced to real time, so delays on real-time threads and on the main looper keep step.
 */
@OptIn(InternalComposeUiApi::class)
class AppDriver(activityClass: Class<out Activity>, intent: Intent? = null, settle: Boolean = true) : AutoCloseable {
    /** What the screen shows: one label per semantics node (content description, texts, edited text). */
    data class Screen(val texts: List<String>, val focused: String?) {
        fun has(text: String) = texts.any { it.contains(text) }
        override fun toString() = "focused: ${focused ?: "-"}\n" + texts.joinToString("\n") { "  $it" }
    }

    private val composeRoots = CopyOnWriteArrayList<ViewRootForTest>()
    private val recomposers = CopyOnWriteArrayList<Recomposer>()
    private val focusedWindows = mutableSetOf<ViewRootImpl>()
    private val looper = shadowOf(Looper.getMainLooper())
    private var paceReal = 0L
    private var paceFake = 0L
    private val dpad: InputDevice = InputDeviceBuilder.newBuilder().setId(DEVICE_ID).setName("remote")
        .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD)
        .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()
    val controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()

    init {
        RuntimeEnvironment.setQualifiers(QUALIFIERS)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
        ViewRootForTest.onViewCreatedCallback = { composeRoots += it }
        WindowRecomposerPolicy.setFactory { view ->
            // A UI dispatcher of this test's Choreographer: Compose keeps its main one from the first test
            // of the JVM, whose frames no longer come, so a later test's effects would never start.
            val ui = AndroidUiDispatcher::class.java
                .getDeclaredConstructor(Choreographer::class.java, Handler::class.java)
                .apply { isAccessible = true }
                .newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper()))
            view.createLifecycleAwareWindowRecomposer(ui + ui.frameClock + NoInfiniteAnimations).also { recomposers += it }
        }
        // A crash on any thread fails the test at the next frame (the app's crash handler would end the JVM).
        crashes.clear()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val app = RuntimeEnvironment.getApplication()
        connectNetwork()
        if (runCatching { Environment.isExternalStorageManager() }.isFailure) ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(dpad)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(activityClass, intent).setup()
        frame()
        controller.windowFocusChanged(true)
        if (settle) idle() else repeat(3) { frame() }
    }

    /** Sends a key press (down and up) from the remote to the top-most focusable window, then idles. */
    fun key(code: Int) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val ev = KeyEvent(now, now, action, code, 0, 0, DEVICE_ID, 0, 0, InputDevice.SOURCE_DPAD)
            Shadow.extract<ShadowInputEvent>(ev).setDevice(dpad)
            dispatch(ev)
        }
        idle()
    }

    /**
     * A key by name: up, down, left, right, center, enter, back, menu, home, chup, chdown, or any
     * KeyEvent name without KEYCODE_ (e.g. MEDIA_PLAY_PAUSE). HOME reaches the app as the system
     * delivers it to the default launcher: as a new HOME intent.
     */
    fun press(name: String) {
        if (name.equals("home", true)) return home()
        val full = ALIASES[name.lowercase()] ?: name.uppercase()
        val code = KeyEvent.keyCodeFromString("KEYCODE_$full")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key: $name" }
        key(code)
    }

    fun home() {
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        idle()
    }

    /** Types [text] into the focused field, as key events of a virtual keyboard. */
    fun type(text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach { dispatch(it) }
        idle()
    }

    private fun dispatch(ev: KeyEvent) {
        (topWindow() ?: error("no window")).dispatchInputEvent(ev)
        looper.idle()
    }

    /** One 16 ms frame: snapshot changes applied, main looper advanced, pending layouts done, new windows focused. */
    fun frame() {
        crashes.firstOrNull()?.let { crashes.clear(); throw AssertionError("the app crashed", it) }
        Snapshot.sendApplyNotifications()
        looper.idleFor(Duration.ofMillis(FRAME_MS))
        topWindow()?.takeIf { focusedWindows.add(it) && it.view !== activity.window.decorView }
            ?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(true) }
        liveRoots().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
        paceFake += FRAME_MS
        val ahead = paceFake - (System.currentTimeMillis() - paceReal)
        if (ahead > 0) Thread.sleep(ahead)
    }

    private fun pace() {
        paceReal = System.currentTimeMillis()
        paceFake = 0
    }

    /** Runs frames for [ms] of (fake, real-paced) time. */
    fun waitMs(ms: Long) {
        pace()
        repeat((ms / FRAME_MS).toInt().coerceAtLeast(1)) { frame() }
    }

    /** Runs frames until nothing is pending and the screen stayed the same for a while (at most [maxMs]). */
    fun idle(maxMs: Long = 10_000) {
        pace()
        var last = ""
        var stable = 0
        while (paceFake < maxMs) {
            frame()
            val now = screen().toString()
            stable = if (now == last && !busy()) stable + 1 else 0
            last = now
            if (stable >= STABLE_FRAMES) return
        }
    }

    /** Runs frames until [done] holds for the screen; fails after [maxMs]. */
    fun waitFor(maxMs: Long = 20_000, done: (Screen) -> Boolean): Screen {
        pace()
        while (paceFake < maxMs) {
            frame()
            screen().let { if (done(it)) return it }
        }
        throw AssertionError("screen not reached in $maxMs ms:\n${screen()}")
    }

    fun waitForText(text: String, maxMs: Long = 20_000): Screen = waitFor(maxMs) { it.has(text) }

    private fun busy(): Boolean =
        !looper.isIdle || recomposers.any { it.hasPendingWork } || Thread.getAllStackTraces().keys.any { t ->
            t.state == Thread.State.RUNNABLE && WORKERS.any { t.name.startsWith(it) }
        }

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }

    private fun topWindow(): ViewRootImpl? = windows().lastOrNull {
        (it.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
    }?.viewRootImpl

    private fun liveRoots(): List<ViewRootForTest> {
        val order = windows()
        return composeRoots.filter { it.view.isAttachedToWindow }.sortedBy { order.indexOf(it.view.rootView) }
    }

    /** The texts of every window, bottom to top, and the focused node of the top-most focusable window. */
    fun screen(): Screen {
        val roots = liveRoots()
        val texts = roots.flatMap { r -> nodes(r.semanticsOwner.rootSemanticsNode).map { label(it, false) }.filter { it.isNotBlank() } }
        val key = topWindow()?.view
        val focused = (roots.filter { it.view.rootView === key } + roots).firstNotNullOfOrNull { r ->
            nodes(r.semanticsOwner.rootSemanticsNode).lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
        }
        return Screen(texts, focused?.let { n -> label(n, true).ifBlank { n.config.getOrNull(SemanticsProperties.Role)?.toString() ?: "(node ${n.id})" } })
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun label(n: SemanticsNode, deep: Boolean): String {
        val c = n.config
        val own = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text)
        return (own + if (deep) n.children.map { label(it, true) } else emptyList()).filter { it.isNotBlank() }.joinToString(" ")
    }

    /** Saves the screen as PNG and returns true where native graphics run (x86_64); else does nothing. */
    fun png(file: File): Boolean {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return false
        val base = activity.window.decorView
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.BLACK) }
        for (w in windows()) {
            val lp = w.layoutParams as WindowManager.LayoutParams
            val centered = lp.gravity == 0 || lp.gravity and Gravity.CENTER == Gravity.CENTER
            val x = if (centered) (base.width - w.width) / 2f else lp.x.toFloat()
            val y = if (centered) (base.height - w.height) / 2f else lp.y.toFloat()
            canvas.save()
            canvas.translate(x, y)
            w.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return true
    }

    override fun close() {
        runCatching { controller.pause().stop().destroy() }
        ViewRootForTest.onViewCreatedCallback = null
        Thread.setDefaultUncaughtExceptionHandler(null)
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        focusedWindows.clear()
    }

    /**
     * The device's storage as StorageManager reports it (Robolectric's has no volumes and no free space):
     * the internal volume, with the free space of the host's disk. A shadow of every test (robolectric.properties).
     */
    @Implements(StorageManager::class)
    class DeviceStorage : ShadowStorageManager() {
        @Implementation
        fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

        @Implementation
        fun getAllocatableBytes(uuid: UUID): Long = RuntimeEnvironment.getApplication().cacheDir.usableSpace
    }

    /** The device's memory as ActivityManager reports it (Robolectric's is zero): the host's. A shadow of every test. */
    @Implements(ActivityManager::class)
    class DeviceMemory : ShadowActivityManager() {
        @Implementation(minSdk = 34, methodName = "getMemoryInfo")
        override fun getMemoryInfoU(outInfo: ActivityManager.MemoryInfo) {
            val host = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
            outInfo.totalMem = host.totalMemorySize
            outInfo.availMem = host.freeMemorySize
        }
    }

    /** A folder's space as StatFs reports it (Robolectric's is zero until registered): the host disk's. A shadow of every test. */
    @Implements(StatFs::class)
    class DeviceStatFs : ShadowStatFs() {
        @Implementation
        override fun restat(path: String) {
            val disk = File(path)
            registerStats(path, (disk.totalSpace / BLOCK_SIZE).toInt(), (disk.freeSpace / BLOCK_SIZE).toInt(), (disk.usableSpace / BLOCK_SIZE).toInt())
            super.restat(path)
        }
    }

    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
            throw CancellationException("infinite animations are off")
    }

    companion object {
        private val crashes = CopyOnWriteArrayList<Throwable>()

        /** Gives the device an Ethernet connection with internet, as a TV box has (Robolectric's default network has none). */
        fun connectNetwork() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        /** The permissions a set-up device has granted: runtime ones, all-files access, installing updates. */
        val SET_UP_PERMISSIONS = arrayOf(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES,
        )

        /** Grants permissions as the system does when the user allows them (in a dialog or its settings screens). */
        fun grant(vararg permissions: String) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*permissions)
            if (Manifest.permission.MANAGE_EXTERNAL_STORAGE in permissions) allFilesAccess(AppOpsManager.MODE_ALLOWED)
            if (Manifest.permission.REQUEST_INSTALL_PACKAGES in permissions) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        }

        /** Sets the all-files access app-op (Robolectric's answers allowed until set; MODE_DEFAULT: not granted, as a fresh device). */
        fun allFilesAccess(mode: Int) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
        }

        /** Installs an app whose activity `<packageName>.Main` answers [filters] (launcher activities declare no CATEGORY_DEFAULT, as on a device). */
        fun install(packageName: String, label: String, vararg filters: IntentFilter) {
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            pm.installPackage(PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
            })
            val component = ComponentName(packageName, "$packageName.Main")
            pm.addActivityIfNotPresent(component).apply { nonLocalizedLabel = label; exported = true }
            filters.forEach { pm.addIntentFilterForActivity(component, it) }
        }

        /** An intent filter of [action] with [categories]. */
        fun filter(action: String, vararg categories: String) = IntentFilter(action).apply { categories.forEach { addCategory(it) } }

        /** Gives the device a fresh shared storage (/storage/emulated/0, the file manager's internal storage) and returns it. */
        fun sharedStorage(): File {
            ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("emulated").toPath())
            return Environment.getExternalStorageDirectory()
        }

        const val QUALIFIERS = "w960dp-h540dp-land-television-xhdpi"
        private const val FRAME_MS = 16L
        private const val STABLE_FRAMES = 20
        private const val DEVICE_ID = 7
        private val WORKERS = listOf("DefaultDispatcher-worker", "OkHttp", "pool-")
        private val ALIASES = mapOf(
            "up" to "DPAD_UP", "down" to "DPAD_DOWN", "left" to "DPAD_LEFT", "right" to "DPAD_RIGHT",
            "center" to "DPAD_CENTER", "ok" to "DPAD_CENTER", "chup" to "CHANNEL_UP", "chdown" to "CHANNEL_DOWN",
        )
    }
}
