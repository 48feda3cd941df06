/*
 * Serves a manifest body from a local HttpServer and points UpdateChecker at it through a system
 * property. It checks that an update is returned only for a versionCode strictly above the
 * installed one. Any failed fetch or parse must yield null. checkAgainst replaces the server for
 * each body, and tearDown stops it and restores the property.
 */
package systems.melnonia.mobile.update

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The version compare inside [UpdateChecker.check], against a manifest served on 127.0.0.1.
 * The installed versionCode comes from the manifest (1).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {

    private var server: HttpServer? = null
    /**
     * The property's value before the test, put back in tearDown so other tests see it unchanged.
     */
    private val saved: String? = System.getProperty(PROPERTY)

    @After
    fun tearDown() {
        server?.stop(0)
        // System.setProperty rejects a null value, so an absent value is restored by clearing the
        // property.
        if (saved == null) System.clearProperty(PROPERTY) else System.setProperty(PROPERTY, saved)
    }

    private fun checkAgainst(body: String, status: Int = 200): UpdateChecker.Update? {
        // Each call replaces the previous server, so only the last one is left for tearDown to
        // stop.
        server?.stop(0)
        // Port 0 takes any free port, and the URL below reads the chosen one back from the
        // server's address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/manifest.json") { ex ->
                val bytes = body.toByteArray()
                // The body length goes into the headers first. Closing the body stream after
                // writing then ends the exchange.
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        System.setProperty(PROPERTY, "http://127.0.0.1:${server!!.address.port}/manifest.json")
        // check suspends, so runBlocking waits for it on the test thread.
        return runBlocking { UpdateChecker.check(RuntimeEnvironment.getApplication()) }
    }

    @Test
    fun onlyAStrictlyHigherVersionCodeIsAnUpdate() {
        // The installed versionCode is 1, so 2 is the only higher value tried below.
        assertEquals(1L, UpdateChecker.installed(RuntimeEnvironment.getApplication()).versionCode)
        assertEquals(
            UpdateChecker.Update(2, "0.2", "https://updates.example/app.apk", "", critical = true),
            checkAgainst("""{"versionCode":2,"versionName":"0.2","url":"https://updates.example/app.apk","critical":true}"""),
        )
        // An equal versionCode, 1, is no update.
        assertNull(checkAgainst("""{"versionCode":1,"versionName":"0.1"}"""))
        // A manifest without a versionCode reads as 0.
        assertNull(checkAgainst("""{"versionName":"9.9"}"""))
    }

    @Test
    fun aFailedCheckIsNoUpdate() {
        // A non-200 status gives null even when the body holds a higher code.
        assertNull(checkAgainst("""{"versionCode":5}""", status = 404))
        // A body that is not JSON gives null rather than an exception.
        assertNull(checkAgainst("not json"))
    }

    private companion object {
        /**
         * The system property through which the test points UpdateChecker at the local server.
         */
        const val PROPERTY = "melnonia.update.url"
    }
}
