/*
 * A JUnit rule that starts the relay stub as a node process before each test and writes its output
 * to target/relay/log. It waits for the stub to report listening and destroys it afterwards.
 */
package ch.jalnoro.screenmirror

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.rules.ExternalResource

/** Runs stubs/relay, the relay and update servers' stand-in, for one test, with [env] as its settings. */
class RelayStub(private vararg val env: Pair<String, String>) : ExternalResource() {
    val out = File("target/relay")
    private lateinit var process: Process

    override fun before() {
        // A fresh directory for each test, so the log and frames files hold only this test's
        // output.
        out.deleteRecursively()
        out.mkdirs()
        process = ProcessBuilder("node", "stubs/relay/server.js")
            .redirectErrorStream(true)
            .redirectOutput(File(out, "log"))
            .apply {
                environment().putAll(mapOf("OUT" to out.path, "CERT" to "target/stub/cert.pem", "KEY" to "target/stub/key.pem"))
                // Added after the defaults, so a test's settings can override them.
                environment().putAll(env)
            }
            .start()
        val deadline = System.currentTimeMillis() + 10_000
        while ("listening" !in log()) {
            // Fails after 10 seconds, or at once if the process died, with the log in the message.
            check(process.isAlive && System.currentTimeMillis() < deadline) { "relay stub did not start: ${log()}" }
            Thread.sleep(50)
        }
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }

    fun log(): String = File(out, "log").readText()
    /**
     * Returns 0 while the stub has written no frames file.
     */
    fun frames(): Int = File(out, "frames").takeIf { it.exists() }?.readText()?.toInt() ?: 0

    /** What a viewer's Stop does at the relay. */
    fun viewerStop() {
        val conn = URL("${ch.jalnoro.screenmirror.capture.store.DeviceStore.DEFAULT_SERVER_URL}/viewer/stop").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        check(conn.responseCode == 200)
        conn.disconnect()
    }
}
