package systems.melnonia.mobile.jobs

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.melnonia.mobile.ComposeRoots
import systems.melnonia.mobile.Driver
import systems.melnonia.mobile.session.ConnectStep
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandInLogger
import systems.melnonia.mobile.stubs.StandIns

/** Connect, disconnect and the lost link, with the scan-screen notices it leaves. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class], qualifiers = "w411dp-h2400dp")
class ConnectJobsTest {
    @get:Rule val roots = ComposeRoots()

    /** The app keeps the screen on through a flag on its Compose view (any view's flag holds the window on). */
    private val Driver.screenOn: Boolean get() {
        // Depth-first: true as soon as this view or any descendant has keepScreenOn, so a flag set
        // deep inside the Compose content still counts; a tree with no flagged view gives false.
        fun View.on(): Boolean = keepScreenOn || (this is ViewGroup && (0 until childCount).any { getChildAt(it).on() })
        return activity.window.decorView.on()
    }

    @Test fun connectShowsItsStepsAndCancelOrBackStopsIt() {
        val logger = StandIns.phoneUp(logger = StandInLogger(password = "pw"))
        val app = Driver(roots)
        app.advance(3500)
        app.click("DVC0012345")
        app.waitFor("Enter the logger password")
        // While the password prompt waits, every ConnectStep label must be on screen together and
        // the keep-screen-on flag must be set.
        assertTrue(app.shows("Connecting") && ConnectStep.entries.all { app.shows(it.label) } && app.screenOn)
        app.click("Cancel")
        app.waitFor("Stopped connecting to DVC0012345.")
        assertFalse(app.screenOn)
        app.click("DVC0012345")
        app.waitFor("Enter the logger password")
        // The system back press stops a connect that is waiting for the password and leaves the
        // same notice as Cancel.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("Stopped connecting to DVC0012345.")
        app.click("DVC0012345")
        app.waitFor("Enter the logger password")
        // Dropping the link during the prompt ends in a failure notice that carries the logger's
        // reason, and the screen flag is cleared.
        logger.dropLink()
        app.waitFor("Couldn't connect to DVC0012345")
        assertTrue(app.shows("The logger closed the Bluetooth link.") && !app.screenOn)
    }

    @Test fun pairsConnectsThenDisconnectsByButtonOrBack() {
        // An unbonded logger appears only once StandIns.discover reports it, and tapping it pairs
        // before connecting, hence logger.bonded afterwards.
        val logger = StandIns.phoneUp(bonded = false)
        val app = Driver(roots)
        app.advance(3500)
        StandIns.discover(logger)
        app.click("DVC0012345")
        app.waitFor("Disconnect")
        assertTrue(listOf("Status", "Setup", "Tools", "Comms").all(app::shows) && app.screenOn && logger.bonded)
        app.click("Disconnect")
        app.waitFor("Disconnected from DVC0012345.")
        // After the disconnect the row is tagged PAIRED, because the pairing made above outlives
        // the session.
        assertTrue(!app.screenOn && app.shows("PAIRED"))
        app.click("DVC0012345")
        app.waitFor("Disconnect")
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("Disconnected from DVC0012345.")
    }

    @Test fun lostLinkLeavesItsNotices() {
        val logger = StandIns.phoneUp()
        logger.set("SERVER NAME", "NAME", "0.0.0.0")
        logger.set("APN NAME", "NAME", "")
        val app = Driver(roots)
        app.advance(3500)
        app.click("DVC0012345")
        // Waits until the setup is loaded and no read is still running, so the edit below goes
        // into a loaded form.
        app.until("the setup read") { app.session.setup.value != null && app.session.reading.value == null }
        app.click("Setup")
        app.type("Description", "Pump 3")
        logger.dropLink()
        app.waitFor("Lost the Bluetooth link to DVC0012345.")
        assertTrue(listOf("1 unsaved setup change", "Check the logger setup", "No APN name is set.",
            "The server IP is 0.0.0.0, so the logger cannot reach its server.").all(app::shows))
        app.click("Dismiss")
        app.until("the notice dismissed") { !app.shows("Lost the Bluetooth link") }
        // View lists the unsaved fields by label. Clear drops the draft, and with it the bar.
        app.click("View")
        app.waitFor("Unsaved changes: Description.")
        app.click("Clear")
        app.until("the bar cleared") { !app.shows("unsaved setup change") }
    }
}
