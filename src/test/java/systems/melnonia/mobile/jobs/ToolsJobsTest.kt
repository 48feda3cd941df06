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
import systems.melnonia.mobile.device.DeviceType
import systems.melnonia.mobile.device.FactoryDefaults
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandInLogger
import systems.melnonia.mobile.stubs.StandIns

/** Connects to the stand-in logger and opens the Tools tab through the firmware alert (all of it fits the tall screen). */
internal fun ComposeRoots.connectToTools(): Pair<Driver, StandInLogger> {
    val logger = StandIns.phoneUp()
    val app = Driver(this)
    app.advance(3500)
    app.click(logger.name)
    // The alert follows the setup read; Show me how leads to Tools, which Refresh current settings
    // confirms.
    app.waitFor("Firmware update available", 60)
    app.click("Show me how")
    app.waitFor("Refresh current settings")
    return app to logger
}

/** Waits for the tool dialog [title] to show its result, not "Working…". */
internal fun Driver.result(title: String) =
    until("result of $title") { title in texts() && !shows("Working") && !session.busy.value }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class], qualifiers = "w400dp-h3000dp")
class ToolsJobsTest {
    @get:Rule val roots = ComposeRoots()

    @Test fun refreshesSettingsAndClearsLogsOnlyAfterConfirm() {
        val (app, logger) = roots.connectToTools()
        logger.set("DESCRIPTION", "DESCRIPTION", "Pump house")
        app.click("Refresh current settings")
        // Waits only for the session to go idle, because this action opens no result dialog.
        app.until("re-read") { !app.session.busy.value }
        app.click("Status")
        app.waitFor("Pump house")

        app.click("Tools")
        app.click("Clear all logs")
        app.click("Cancel")
        assertEquals(24, logger.records.size)
        app.click("Clear all logs")
        app.waitFor("This erases the entire file system of the logger. This cannot be undone.")
        app.click("Continue")
        app.result("Clear all logs")
        assertTrue(logger.records.isEmpty())
        // The value shown right after the Records stored label drops to 0.
        assertEquals("0", app.texts().let { it[it.indexOf("Records stored") + 1] })
    }

    @Test fun factoryDefaultsRunEveryStepThenReread() {
        val (app, logger) = roots.connectToTools()
        // single fails the test unless CDS545 has exactly one script.
        val script = FactoryDefaults.scriptsFor(DeviceType.CDS545).single()
        app.click("Restore factory default…")
        app.click("Continue")
        app.result("Restore factory default")
        // One OK row per step, and the dialog's OK button.
        assertEquals(script.steps.size + 1, app.texts().count { it == "OK" })
        assertEquals("Default", logger.setting("VENDOR CODE", "CODE"))
        assertEquals("12", logger.setting("APPLICATION CODE", "CODE"))
        assertEquals("203.0.113.10", logger.setting("SERVER NAME", "NAME"))
        assertEquals("ON", logger.setting("ROAMING", "STATE"))
        app.click("Status")
        app.waitFor("Factory Default")
    }

    @Test fun bluetoothSecurityNeedsTheSamePasswordTwice() {
        val (app, logger) = roots.connectToTools()
        app.click("Turn Bluetooth security on…")
        app.waitFor("Repeat password")
        app.type("Password", "s3cret")
        app.type("Repeat password", "s3creT")
        app.waitFor("Passwords do not match")
        // A repeat that differs only by letter case counts as a mismatch and blocks Turn on.
        assertFalse(app.enabled("Turn on"))

        app.type("Repeat password", "s3cret")
        assertFalse(app.shows("Passwords do not match"))
        // The password is still empty until Turn on is pressed.
        assertEquals("", logger.password)
        app.click("Turn on")
        // The button text flips to off, and the session goes idle once the password is set.
        app.until("security on") { "Turn Bluetooth security off…" in app.texts() && !app.session.busy.value }
        assertEquals("s3cret", logger.password)
        app.click("OK")
        // The security row then reads On; after turning security off it reads Off.
        assertTrue("On" in app.texts())

        app.click("Turn Bluetooth security off…")
        app.click("Turn off")
        app.until("security off") { "Turn Bluetooth security on…" in app.texts() && !app.session.busy.value }
        assertEquals("", logger.password)
        app.click("OK")
        assertTrue("Off" in app.texts())
    }

    @Test fun generatesTestDataAndSampleRates() {
        val (app, logger) = roots.connectToTools()
        app.click("Generate test measurements")
        app.result("Generate test measurements")
        // Generating measurements takes the records from 24 to 34, ten more, and the dialog shows
        // the new count.
        assertEquals(34, logger.records.size)
        assertTrue("34" in app.texts())
        app.click("OK")

        app.click("Change sample rate…")
        app.result("Sample rates")
        // The four texts from RATE1 onward must be the two rate names, each followed by its value.
        assertEquals(listOf("RATE1", "5", "RATE2", "360"), app.texts().let { it.subList(it.indexOf("RATE1"), it.indexOf("RATE1") + 4) })
        app.click("OK")

        app.click("Generate test events")
        app.result("Generate test events")
        assertEquals(37, logger.records.size)
        // Events add three records, 34 to 37, and every one of them starts with E,.
        assertTrue(logger.records.takeLast(3).all { it.startsWith("E,") })
    }

    @Test fun sensorTestAndLoggerReadouts() {
        val (app, logger) = roots.connectToTools()
        // AquaMaster: flow at 0x1398 and pressure at 0x13A0 (floats), forward total at 0x2EE2 (int32).
        logger.registers.putAll(mapOf(0x1398 to 0x4120, 0x13A0 to 0x42C8, 0x2EE2 to 0, 0x2EE3 to 1234))
        app.click("AquaMaster…")
        app.result("AquaMaster")
        val rows = app.texts()
        // Each readout is the text directly after its label.
        assertEquals("10.000", rows[rows.indexOf("Flow") + 1])
        assertEquals("100.000", rows[rows.indexOf("Pressure") + 1])
        // The forward total is read from the two registers set above as one whole number.
        assertEquals("1234", rows[rows.indexOf("Total forward") + 1])
        app.click("OK")

        app.click("Get status")
        app.result("Status")
        assertEquals("Factory", app.texts().let { it[it.indexOf("Site code") + 1] })
        app.click("OK")
        app.click("Get IO status")
        app.result("IO status")
        // At least one IO row must show a current in mA.
        assertTrue(app.texts().any { " mA = " in it })
        app.click("OK")
        app.click("Get ADC readings")
        app.result("ADC readings")
        assertEquals("512", app.texts().let { it[it.indexOf("ADC3") + 1] })
        app.click("OK")
        app.click("Wakeup logger")
        app.result("Wakeup logger")
        // The wakeup command must be the last thing the logger heard.
        assertEquals("[WAKEUP]", logger.heard.last())
    }
}
