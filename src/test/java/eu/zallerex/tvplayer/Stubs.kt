package eu.zallerex.tvplayer

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * The local stand-in servers (`python3 stubs/serve.py`) on 127.0.0.1 for one test class or run:
 * starts them on a free port (or the given one), points the app at them through the `zallerex.*` system properties it
 * prints, and stops them afterwards. As a rule: `@get:Rule val stubs = Stubs()`; or `Stubs().start()` … `close()`.
 * A second [start] brings them back on the same port with the devices that logins added (kept in a file of the run).
 * They also end with the JVM, however it ends (they stop when their stdin closes).
 * [log] holds what the stand-ins printed (requests, and the mailed one-time codes: [lastOtp]).
 */
class Stubs(private val requestedPort: Int = 0) : ExternalResource(), AutoCloseable {
    lateinit var base: String
        private set
    val port: Int get() = base.substringAfterLast(':').toInt()
    val log: MutableList<String> = CopyOnWriteArrayList()
    private var process: Process? = null
    private val previous = mutableMapOf<String, String?>()
    private val state = File.createTempFile("stubs-state", ".json").apply { deleteOnExit() }

    fun start(): Stubs {
        val port = if (this::base.isInitialized) port else requestedPort
        val p = ProcessBuilder("python3", File("stubs/serve.py").absolutePath, "--port", "$port", "--state", "$state", "--until-stdin-closes")
            .redirectErrorStream(true).start()
        process = p
        val out = p.inputStream.bufferedReader()
        val first = out.readLine() ?: error("stubs/serve.py did not start")
        base = Regex("""on (http://127\.0\.0\.1:\d+)""").find(first)?.groupValues?.get(1) ?: error("stubs: $first")
        val settings = out.readLine().orEmpty()
        Regex("""-D(zallerex\.[\w.]+)=(\S+)""").findAll(settings).forEach { m ->
            val (key, value) = m.destructured
            previous.putIfAbsent(key, System.getProperty(key))
            System.setProperty(key, value)
        }
        Thread({ out.forEachLine { log += it; if (VERBOSE) println("[stubs] $it") } }, "stubs-log").apply { isDaemon = true }.start()
        repeat(100) {
            val answered = runCatching {
                (URL("$base/api").openConnection() as HttpURLConnection).run { connectTimeout = 500; responseCode == 200 }
            }.getOrDefault(false)
            if (answered) return this
            Thread.sleep(50)
        }
        error("stubs at $base do not answer")
    }

    /** The last one-time login code the mail stand-in "sent" to [email]. */
    fun lastOtp(email: String): String? =
        log.lastOrNull { it.contains("[mail] to ${email.lowercase()}:") }?.let { Regex("""code is (\d+)""").find(it)?.groupValues?.get(1) }

    override fun close() {
        process?.let { it.destroy(); if (!it.waitFor(5, TimeUnit.SECONDS)) it.destroyForcibly() }
        process = null
        previous.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        previous.clear()
    }

    override fun before() {
        start()
    }

    override fun after() = close()

    companion object {
        private val VERBOSE = System.getProperty("stubs.verbose") == "true"
    }
}
