/*
 * Exercises FirmwareCatalog against a local JDK HttpServer. entryFor reads a JSON list keyed by
 * device type and resolves each file against the list's URL; load downloads an image, checks its
 * SHA-256 and keeps it in a cache. The list location comes from a system property that the server
 * sets when it starts. tearDown stops the server and restores whatever value the property had
 * before. Each request path is recorded in hits so the tests can count downloads.
 */
package systems.melnonia.mobile.firmware

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirmwareCatalogTest {
    /**
     * This is read before the server's init block overwrites the property, because fields
     * initialize from top to bottom.
     */
    private val saved: String? = System.getProperty(PROPERTY)
    private val hits = CopyOnWriteArrayList<String>()
    private val image = ":100000000C9434000C9434000C9434000C943400A0\r\n:00000001FF\r\n"
    /** The list the site serves; null = none (404). */
    @Volatile private var list: String? = null
    /**
     * Port 0 picks a free port. Any path other than /list.json returns the image, and a null list
     * answers 404 with length −1, meaning no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path.also { hits += it }
            val body = if (path == "/list.json") list?.toByteArray() else image.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
        // Set here so the property is in place before catalog, declared below, is constructed.
        System.setProperty(PROPERTY, "http://127.0.0.1:${address.port}/list.json")
    }
    private val catalog = FirmwareCatalog(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        server.stop(0)
        if (saved == null) System.clearProperty(PROPERTY) else System.setProperty(PROPERTY, saved)
    }

    private fun listing(type: String, sha256: String) =
        """{"devices":{"$type":{"file":"fw.hex","version":"2.20","sha256":"$sha256"}}}"""

    @Test
    fun noListIsAnErrorAndAnUnlistedTypeIsNull() = runBlocking {
        // The first call has neither a list nor a cache, so it throws. assertThrows takes a plain
        // lambda, which is why it needs an inner runBlocking.
        assertThrows(IllegalStateException::class.java) { runBlocking { catalog.entryFor("CDS545") } }
        list = listing("CDS547", "")
        assertNull(catalog.entryFor("CDS545"))
        // The site is down again: the list comes from the cache.
        list = null
        // The lowercase type still matches, and the file name resolves against the list's URL.
        assertEquals("http://127.0.0.1:${server.address.port}/fw.hex", catalog.entryFor("cds547")?.url)
    }

    @Test
    fun aWrongChecksumIsRefusedAndAGoodImageIsCached() = runBlocking {
        list = listing("CDS545", "0".repeat(64))
        val wrong = catalog.entryFor("CDS545")!!
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { catalog.load(wrong) } }
        assertTrue(e.message, "checksum" in e.message!!)
        // This is the hex digest of the exact image text. Uppercasing it checks that the
        // comparison ignores case.
        val sha = MessageDigest.getInstance("SHA-256").digest(image.toByteArray()).joinToString("") { "%02x".format(it) }
        list = listing("CDS545", sha.uppercase())
        val good = catalog.entryFor("CDS545")!!
        assertEquals(image, catalog.load(good))
        assertEquals(image, catalog.load(good))
        // There are two fetches: one for the refused image and one for the first good load. The
        // second good load comes from the cache.
        assertEquals(2, hits.count { it == "/fw.hex" })
    }

    private companion object { const val PROPERTY = "melnonia.firmware.url" }
}
