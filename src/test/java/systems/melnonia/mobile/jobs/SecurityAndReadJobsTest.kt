package systems.melnonia.mobile.jobs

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
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandInLogger
import systems.melnonia.mobile.stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class], qualifiers = "w411dp-h2400dp")
class SecurityAndReadJobsTest {
    @get:Rule val roots = ComposeRoots()

    /** Cancel, blank refused, wrong password asks again, right one connects; a re-lock unlocks by itself, or asks; masked in the log. */
    @Test fun securedLoggerAsksForThePasswordAndUnlocksAgain() {
        val logger = StandIns.phoneUp(logger = StandInLogger(password = "secret"))
        val app = Driver(roots)
        app.advance(3500)
        app.click("DVC0012345")
        app.waitFor("Enter the logger password")
        app.clickInDialog("Cancel")
        app.waitFor("Stopped connecting to DVC0012345.")
        // Cancelling the prompt sends no access command at all.
        assertFalse(logger.heard.any { "ACCESS BLUETOOTH" in it })

        app.click("DVC0012345")
        app.waitFor("Enter the logger password")
        // Spaces alone count as blank, so Continue stays off.
        app.type("Password", "   ")
        assertFalse("blank password accepted", app.enabled("Continue"))
        app.type("Password", "wrong")
        assertTrue(app.enabled("Continue"))
        app.click("Continue")
        // The wrong password goes out verbatim in the access command.
        app.until("the wrong password sent") { "[ACCESS BLUETOOTH][PASSWORD=wrong]" in logger.heard }
        // A new, empty prompt: Continue is off again.
        app.until("the prompt again") { app.shows("Enter the logger password") && !app.enabled("Continue") }
        app.type("Password", "secret")
        app.click("Continue")
        app.waitFor("Logger type")
        // Logger type appears only after the right password is accepted.
        assertTrue(logger.authenticated)

        logger.lock()
        app.until("unlocked again") { logger.authenticated }
        // Exactly two identical commands: the first login and the automatic unlock after lock,
        // with no prompt in between.
        assertEquals(2, logger.heard.count { it == "[ACCESS BLUETOOTH][PASSWORD=secret]" })
        assertTrue(app.shows("Disconnect"))
        // The session log shows the password masked.
        app.click("Comms")
        // The log line replaces the password with ****, and neither entered password shows
        // anywhere on screen.
        app.waitFor("> [ACCESS BLUETOOTH][PASSWORD=****]")
        assertFalse(app.shows("secret") || app.shows("=wrong"))
        // A re-lock that the remembered password no longer opens asks on the device screen.
        logger.password = "other"
        logger.lock()
        app.waitFor("Enter the logger password")
        app.type("Password", "other")
        app.click("Continue")
        app.until("unlocked with the new password") { logger.authenticated }
    }

    /** Progress, Status values from the logger, a read it cannot parse, Refresh (status only), Re-read setup. */
    @Test fun readsTheSetupIntoTheStatusTab() {
        val logger = StandIns.phoneUp()
        // A latitude of north cannot be parsed, so the read counts one failure, named Latitude.
        logger.set("LATITUDE", "LATITUDE", "north")
        logger.set("DESCRIPTION", "DESCRIPTION", "Reservoir 3")
        val app = Driver(roots)
        app.advance(3500)
        app.click("DVC0012345")
        // The progress text must end in "of 24)", the total the read counts up to.
        app.until("the read progress") { app.texts().any { it.startsWith("Reading ") && it.endsWith(" of 24)") } }
        app.waitFor("Can't read the logger (1 failed reads): Latitude.")
        // Each value must be a whole text on screen, not a substring; the value doubles as the
        // assertion message.
        for (v in listOf("CDS545 Nimbus Modbus", "12345", "0012345", "2.10", "013 - AquaMaster 3 + Loop", "Reservoir 3",
            "10.0.0.23", "every 5 min", "24 / 5000", "Battery")) assertTrue(v, v in app.texts())

        logger.set("LOCAL IP", "IP", "10.0.0.99")
        logger.set("DESCRIPTION", "DESCRIPTION", "Pump station")
        // Refresh rereads the status only: the new IP shows, but the new description does not.
        app.click("Refresh")
        app.waitFor("10.0.0.99")
        assertFalse(app.shows("Pump station"))
        app.click("Re-read setup")
        app.waitFor("Pump station")
        // The re-read meets the same unparsable latitude, so the failure line shows again.
        assertTrue(app.shows("(1 failed reads): Latitude."))
    }
}
