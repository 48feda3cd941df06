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
@Config(shadows = [ShadowLoggerDevice::class], qualifiers = "w411dp-h4000dp")
class SetupJobsTest {
    @get:Rule val roots = ComposeRoots()

    private fun connect(logger: StandInLogger): Driver {
        StandIns.phoneUp(logger = logger)
        val app = Driver(roots)
        app.advance(3500)
        app.click(logger.name)
        app.waitFor("Logger type")
        return app
    }

    /** Cards by section for the type; Cancel discards; a refused value blocks Save; results per field. */
    @Test fun editsValidatesAndSavesTheSetup() {
        val logger = StandInLogger()
        val app = connect(logger)
        app.click("Setup")
        for (t in listOf("General", "Communications", "4-20mA current loop", "NB-IoT bands")) app.waitFor(t)
        assertFalse(app.shows("Primary DNS"))

        app.type("Description", "Pump 7")
        app.click("Cancel")
        app.until("the draft dropped") { "Stand-in logger" in app.texts() && !app.shows("Pump 7") }

        app.type("Position latitude", "95")
        // 95 is outside -90 to 90, so the field shows the rule and Save stays disabled until the
        // value is fixed.
        app.waitFor("Number from -90 to 90")
        assertFalse(app.enabled("Save"))
        app.type("Position latitude", "-34.1")
        app.type("Description", "Pump 7")
        logger.password = "pw" // the logger is locked now: it refuses every write
        app.click("Save")
        // Each refused field gets its own result line, with the logger's LOCKED reply.
        app.waitFor("Description: LOCKED")
        assertTrue(app.shows("Position latitude: LOCKED"))
        logger.password = ""
        app.click("Save")
        app.waitFor("Description: saved")
        assertTrue(app.shows("Position latitude: saved"))
        // Both fields are written once the password is cleared; the latitude is stored as the
        // typed text -34.1.
        assertEquals("Pump 7", logger.setting("DESCRIPTION", "DESCRIPTION"))
        assertEquals("-34.1", logger.setting("LATITUDE", "LATITUDE"))
    }

    /** A notice only (OK); a rule with writes: apply and reboot writes them; leave writes nothing more. */
    @Test fun hardwareAutoconfigAfterAnApplicationChange() {
        val logger = StandInLogger()
        // A generator mode and delay are set before connecting, to see which of them an
        // application change rewrites.
        logger.set("GENERATOR MODE", "MODE", "MODBUS")
        logger.set("GENERATOR DELAY", "TIME", "2")
        val app = connect(logger)
        app.click("Setup")
        var before = logger.heard.size
        app.click("041 - Aquas Pressure Sensor |1|")
        app.click("Save")
        app.waitFor("must have been modified to output 5 V")
        // The first application change only raises a notice with OK; no Leave as is choice is
        // offered.
        assertFalse(app.shows("Leave as is"))
        app.click("OK")
        app.until("the notice closed") { !app.shows("Hardware autoconfig") }
        // Only the application code command goes out after the notice.
        assertEquals(listOf("[SET APPLICATION CODE][CODE=41]"), logger.heard.drop(before))

        app.click("037 - Sensecap Soil Sensor")
        app.click("Save")
        app.click("Apply settings and reboot")
        app.until("the recommended settings") { "[RESET]" in logger.heard }
        // Apply and reboot writes the code and changes the delay from 2 to 0.5, keeps the MODBUS
        // mode, and ends with [RESET].
        assertEquals("37", logger.setting("APPLICATION CODE", "CODE"))
        assertEquals("0.5", logger.setting("GENERATOR DELAY", "TIME"))
        assertEquals("MODBUS", logger.setting("GENERATOR MODE", "MODE"))

        before = logger.heard.size
        app.click("041 - Aquas Pressure Sensor |1|")
        app.click("Save")
        app.click("Leave as is")
        app.until("the dialog closed") { !app.shows("Hardware autoconfig") }
        // Leave as is sends only the application code, with no further writes.
        assertEquals(listOf("[SET APPLICATION CODE][CODE=41]"), logger.heard.drop(before))
    }

    /** Send groups: the high alarm's switch, point and hysteresis go out as one command; each field saved. */
    @Test fun alarmFieldsAreSavedAsOneCommand() {
        val logger = StandInLogger()
        val app = connect(logger)
        app.click("Setup")
        app.click("High alarm")
        app.waitFor("87.5")
        app.type("High alarm point", "75")
        app.type("High hysteresis", "62.5")
        app.clickEnabled("Save")
        app.waitFor("High hysteresis: saved")
        assertTrue(app.shows("High alarm: saved") && app.shows("High alarm point: saved"))
        // Three edited fields go out as one SET command, and no other SET is heard.
        assertEquals(listOf("[SET LOOP HIGH ALARM][ALARM=16][HYSTERESIS=14]"), logger.heard.filter { it.startsWith("[SET ") })
    }

    /** Primary DNS 0.0.0.0 on a Cirrus: Not now writes nothing; Set writes the defaults and restarts. */
    @Test fun dnsDefaultsPrompt() {
        val logger = StandInLogger(type = "CDS551")
        for (dns in listOf("PRIMARY DNS", "SECONDARY DNS")) logger.set(dns, "IP", "0.0.0.0")
        val app = connect(logger)
        app.click("Not now")
        app.until("the prompt closed") { !app.shows("Set DNS defaults?") }
        // Not now sends no SET command.
        assertFalse(logger.heard.any { it.startsWith("[SET ") })

        app.click("Disconnect")
        // Reconnecting raises the prompt again, because the DNS values were not changed.
        app.click(logger.name)
        app.click("Set DNS defaults")
        app.until("the restart") { "[RESET]" in logger.heard }
        // Set writes these two servers, then restarts the logger, which [RESET] above confirms.
        assertEquals("8.8.8.8", logger.setting("PRIMARY DNS", "IP"))
        assertEquals("8.8.4.4", logger.setting("SECONDARY DNS", "IP"))
    }
}
