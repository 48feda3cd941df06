/*
 * Drives the app's Comms tab through Driver against a logger from phoneUp. It opens the device,
 * checks the session log, and sends a bracket command, a direct /v line and a raw * line. It then
 * toggles between command and streaming mode. Each send types into the Command field and presses
 * Send. Each result is awaited either in the log or in the logger's own state.
 */
package systems.melnonia.mobile.jobs

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.melnonia.mobile.ComposeRoots
import systems.melnonia.mobile.Driver
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class], qualifiers = "w411dp-h2400dp")
class CommsJobTest {
    @get:Rule val roots = ComposeRoots()

    /** The session log; a bracket command, a direct line and a raw `*` line; the mode toggle. */
    @Test fun commsTabSendsLinesAndTogglesTheMode() {
        val logger = StandIns.phoneUp()
        logger.set("SITE CODE", "CODE", "Reservoir9")
        val app = Driver(roots)
        app.advance(3500)
        app.click("DVC0012345")
        app.waitFor("Logger type")
        app.click("Comms")
        app.waitFor("> [GET IO STATUS]")
        // Opening the tab leaves [GET IO STATUS] in the log, and the reply that follows names the
        // logger's type.
        assertTrue(app.shows("[TYPE=CDS545]"))

        fun send(line: String) {
            app.type("Command", line)
            app.click("Send")
        }
        send("[GET SITE CODE]")
        app.waitFor("[CODE=Reservoir9]")
        assertTrue("> [GET SITE CODE]" in app.texts())
        send("/v")
        app.waitFor("CDS545 V2.10 SN12345")
        assertTrue("> /v" in app.texts())
        send("*00077>[GET VENDOR CODE]")
        // The logger is expected to hear the bracketed part of the raw line, while the log echoes
        // the whole line.
        app.until("the raw line heard") { "[GET VENDOR CODE]" in logger.heard }
        assertTrue("> *00077>[GET VENDOR CODE]" in app.texts())

        // Each toggle is checked twice: first the logger's streaming flag, then the marker line in
        // the log.
        app.click("Toggle command / streaming mode")
        app.until("streaming mode") { logger.streaming }
        app.waitFor("[STREAMING MODE]")
        app.click("Toggle command / streaming mode")
        app.until("command mode") { !logger.streaming }
        app.waitFor("[COMMAND MODE]")
    }
}
