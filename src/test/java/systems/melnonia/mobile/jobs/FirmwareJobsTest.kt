package systems.melnonia.mobile.jobs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.melnonia.mobile.ComposeRoots
import systems.melnonia.mobile.Driver
import systems.melnonia.mobile.firmware.IntelHex
import systems.melnonia.mobile.session.SessionState
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandIns
import systems.melnonia.mobile.stubs.WebStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class], qualifiers = "w400dp-h3000dp")
class FirmwareJobsTest {
    @get:Rule val roots = ComposeRoots()
    /**
     * The same file is served as the download and used for the expected digest and blocks, so the
     * served bytes and the asserted ones cannot differ.
     */
    private val hex = File("stubs/web/CDS545_2_20.hex")
    private val servers = mutableListOf<HttpServer>()

    /**
     * Runs after every test, passed or failed, and stops each server with no delay.
     */
    @After fun stop() = servers.forEach { it.stop(0) }

    /** Points the app at a second firmware site publishing the stand-in's image as [version] with [sha256]. */
    private fun publish(version: String, sha256: String = WebStandIn.sha256(hex.readBytes())) {
        // The manifest lists the single device CDS545, with the file by its bare name, the version
        // and the digest; the handler below serves that file for any non-.json path.
        val manifest = """{"devices":{"CDS545":{"file":"${hex.name}","version":"$version","sha256":"$sha256"}}}"""
        // Port 0 lets the OS choose a free port, which is read back from server.address when the
        // URL is built; a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = if (ex.requestURI.path.endsWith(".json")) manifest.toByteArray() else hex.readBytes()
                // The exact body length is sent before the body is written.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
                ex.close()
            }
            start()
        }
        servers += server
        // Each publish overwrites this JVM-wide property, so the most recent server is the one the
        // app is pointed at.
        System.setProperty("melnonia.firmware.url", "http://127.0.0.1:${server.address.port}/firmware.json")
    }

    private fun connect(): Driver = Driver(roots).apply { advance(3500); click("DVC0012345") }

    @Test fun updateAlertCanWaitForLater() {
        StandIns.phoneUp()
        val app = connect()
        app.waitFor("This logger has firmware 2.10. Version 2.20 is available.", 60)
        app.click("Later")
        app.until("alert gone") { !app.shows("Firmware update available") }
        // After Later the connected screen stays, and the Tools tab still offers the upgrade.
        assertTrue(app.shows("Re-read setup"))
        app.click("Tools")
        app.waitFor("Upgrade firmware to 2.20…")
    }

    @Test fun unavailableListCanBeRetriedAndCheckedAgain() {
        StandIns.phoneUp()
        // Points the list at a port this test never serves, so the first fetch fails, as the Tools
        // text then confirms.
        System.setProperty("melnonia.firmware.url", "http://127.0.0.1:1/firmware.json")
        val app = connect()
        app.waitFor("Re-read setup", 60)
        app.click("Tools")
        app.waitFor("Installed 2.10. The firmware list could not be fetched.")
        // A failed list raises no alert.
        assertFalse(app.shows("Firmware update available"))

        WebStandIn.start()
        app.click("Retry firmware list")
        app.waitFor("Installed 2.10. Version 2.20 is available.")
        // A retry that finds 2.20 updates the Tools text but still raises no alert.
        assertFalse(app.shows("Firmware update available"))

        // Check again reads the newly set URL: only this server reports 2.10, so the panel calls
        // the installed firmware current and offers a re-flash.
        publish("2.10")
        app.click("Check again")
        app.waitFor("Installed 2.10. This is the current version.")
        assertTrue(app.shows("Re-flash firmware 2.10…"))
    }

    @Test fun upgradeRefusesABadImageThenFlashesEveryBlock() {
        val logger = StandIns.phoneUp()
        // The published digest does not match the served image, so the upgrade stops at the
        // checksum.
        publish("2.20", sha256 = "0".repeat(64))
        val app = connect()
        app.click("Show me how")
        app.click("Upgrade firmware to 2.20…")
        app.waitFor("Upgrade firmware to 2.20?")
        app.click("Upgrade")
        app.waitFor("Firmware upgrade not started")
        assertTrue(app.shows("CDS545_2_20.hex failed its checksum."))
        // Disconnect stays enabled and [ENTER BOOTLOADER] was never heard, so the refusal came
        // before the logger was touched.
        assertTrue(app.enabled("Disconnect") && "[ENTER BOOTLOADER]" !in logger.heard)
        app.click("OK")

        WebStandIn.start()
        app.click("Upgrade firmware to 2.20…")
        app.waitFor("Upgrade firmware to 2.20?")
        app.click("Upgrade")
        app.waitFor("Block ")
        // While blocks are written, Disconnect is disabled and a back press does not end the
        // session: 200 ms later the state is still Ready.
        assertFalse(app.enabled("Disconnect"))
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.advance(200)
        assertTrue(app.session.state.value is SessionState.Ready)
        val seen = mutableSetOf<String>()
        app.until("the upgrade", 90) {
            // Each poll adds the "Block n of 62" labels showing at that moment; since it is a set,
            // a label seen twice counts once, and more than 10 distinct labels shows the progress
            // advanced step by step.
            seen += app.texts().filter { it.matches(Regex("Block \\d+ of 62")) }
            app.shows("Firmware 2.20 is written.")
        }
        assertTrue(seen.size > 10)
        val image = IntelHex.parse(hex.readText())
        // Every block index from 0 to BLOCK_COUNT - 1 must map to the hex that IntelHex.blockHex
        // gives for the parsed file, with no block missing and none extra.
        assertEquals((0 until IntelHex.BLOCK_COUNT).associateWith { IntelHex.blockHex(image, it) }, logger.flashedBlocks)
    }
}
