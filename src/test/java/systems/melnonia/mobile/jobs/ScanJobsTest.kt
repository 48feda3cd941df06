/*
 * Covers the scan screen from app start: the splash, the app-update banner, the Bluetooth and
 * permission gates, the list of found devices, forgetting a paired logger, and a refused connect.
 * Each test sets up the phone with StandIns.phoneUp and adjusts Robolectric shadows of the
 * application, the Bluetooth adapter and devices before building a Driver, so the app starts into
 * that state. Intents the app starts are read back from the activity shadow, and results are fed
 * in the same way. splash searches the Compose semantics trees, because the splash is found by its
 * content description rather than by visible text.
 */
package systems.melnonia.mobile.jobs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import systems.melnonia.mobile.ComposeRoots
import systems.melnonia.mobile.Driver
import systems.melnonia.mobile.session.SessionState
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandInLogger
import systems.melnonia.mobile.stubs.StandIns
import systems.melnonia.mobile.stubs.WebStandIn

/** The start, the update banner, the Bluetooth gates, the logger lists, forgetting, notices. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class], qualifiers = "w411dp-h2400dp")
class ScanJobsTest {
    @get:Rule val roots = ComposeRoots()

    /**
     * Searches every root's semantics tree recursively for a node whose content description
     * contains MelnoNia Mobile; a match in any root counts as the splash still showing.
     */
    private fun splash() = roots.nodes().any { r ->
        fun has(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("MelnoNia Mobile") == true || n.children.any(::has)
        has(r)
    }

    @Test fun splashFadesOffTheScanScreen() {
        StandIns.phoneUp()
        val app = Driver(roots)
        // Robolectric's simulated uptime, which advance moves forward, so the check below measures
        // app time rather than wall time.
        val start = SystemClock.uptimeMillis()
        app.waitFor("Find your logger")
        // 55 steps of 50 ms add up to 2750 ms, after which the splash must still be up.
        repeat(55) { app.advance(50) }
        assertTrue(splash())
        app.until("the splash gone", 5) { !splash() }
        // From the start to the splash leaving, at least 3000 ms of simulated time must have
        // passed.
        assertTrue(SystemClock.uptimeMillis() - start >= 3000)
        app.waitFor("DVC0012345")
    }

    @Test fun updateBannerOpensTheUrlOrHides() {
        StandIns.phoneUp()
        val app = Driver(roots)
        app.waitFor("Version 0.2 is out - you have 0.1.")
        app.click("Update")
        val view = shadowOf(app.activity).nextStartedActivity
        // Update starts a VIEW intent for WebStandIn.base followed by app; action and URL are
        // compared together as one pair.
        assertEquals(Intent.ACTION_VIEW to WebStandIn.base + "app", view.action to view.dataString)
        app.click("Later")
        app.until("the banner to go") { !app.shows("Update available") }
    }

    @Test fun gatesAskForBluetoothThenPermission() {
        val perms = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val phone = shadowOf(RuntimeEnvironment.getApplication())
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        StandIns.phoneUp()
        // Permissions are refused and the adapter is off before the app starts, so the permission
        // request comes first and the Bluetooth gate follows.
        phone.denyPermissions(*perms)
        adapter.setEnabled(false)
        val app = Driver(roots)
        val screen = shadowOf(app.activity)
        // The phone answers the system permission dialog the app opened.
        fun answer(result: Int) = screen.nextStartedActivityForResult.intent.let { ask ->
            assertEquals(perms.toList(), ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
            // Both permissions come back with the same result, the way a single answer to the
            // system dialog would.
            screen.receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(2) { result }))
        }
        app.advance(3500)
        // The first request is already open after the clock runs; refusing it leads on to the Turn
        // on Bluetooth gate.
        answer(PackageManager.PERMISSION_DENIED)
        app.click("Turn on Bluetooth")
        val enable = screen.nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        // While the enable request is open, neither the access gate nor any logger is shown.
        assertFalse(app.shows("Give the app access") || app.shows("DVC0012345"))
        adapter.setEnabled(true)
        screen.receiveResult(enable, Activity.RESULT_OK, null)
        // Once Bluetooth is on, the app asks for permission again, and answer below consumes that
        // request.
        app.waitFor("Give the app access to Bluetooth")
        answer(PackageManager.PERMISSION_DENIED)
        app.advance(500)
        // A refusal leaves the gate and does not ask again by itself.
        assertTrue(screen.peekNextStartedActivityForResult() == null && app.shows("Nothing is scanned until the app may use Bluetooth."))
        app.click("Continue")
        // Granting in the shadow before answering keeps the phone's permission state in line with
        // the granted result.
        phone.grantPermissions(*perms)
        answer(PackageManager.PERMISSION_GRANTED)
        app.waitFor("DVC0012345")
        assertFalse(app.shows("Give the app access"))
    }

    @Test fun listsFoundLoggersFiltersAndRescans() {
        // bonded = false keeps the paired tag off the logger's row.
        val logger = StandIns.phoneUp(bonded = false)
        val app = Driver(roots)
        app.waitFor("Scanning…")
        assertTrue(app.shows("No loggers in Bluetooth range."))
        // Two devices are discovered; the headset is not a logger and stays hidden under the
        // default filter.
        StandIns.discover(logger)
        StandIns.discover(StandInLogger(name = "Headset", address = "00:11:22:33:44:66"))
        app.waitFor("DVC0012345")
        assertFalse(app.shows("paired") || app.shows("Headset"))
        app.click("Show others")
        app.waitFor("Headset")
        app.click("Loggers only")
        app.until("Headset hidden") { !app.shows("Headset") }
        // Rescan empties the list and starts a new scan, so the logger found earlier disappears.
        app.click("Rescan")
        app.waitFor("No loggers in Bluetooth range.")
        assertTrue(app.shows("Scanning…") && !app.shows("DVC0012345"))
    }

    @Test fun forgetsAPairedLoggerOrOpensSettings() {
        val logger = StandIns.phoneUp()
        // A second paired device with a logger-style name, set up before the app starts and never
        // discovered.
        val stuck = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")
        Shadow.extract<ShadowBluetoothDevice>(stuck).setName("DVC0099999")
        ShadowLoggerDevice.bond(stuck, true, broadcast = false)
        val app = Driver(roots)
        app.advance(3500)
        StandIns.discover(logger)
        app.waitFor("paired")
        // Paired and also discovered, the logger must be listed exactly once.
        assertEquals(1, app.texts().count { it == "DVC0012345" })
        app.longClick("DVC0012345")
        app.click("Cancel")
        // Cancel keeps the bond and starts no scan.
        assertTrue(logger.bonded && !app.shows("SCANNING…"))
        app.longClick("DVC0012345")
        app.waitFor("Forget DVC0012345?")
        app.click("Forget")
        // zipWithNext pairs each text with the one after it, so the logger row must come directly
        // after the SCANNING… heading once it is unpaired.
        app.until("the logger unpaired") { !logger.bonded && ("SCANNING…" to "DVC0012345") in app.texts().zipWithNext() }
        app.longClick("DVC0099999")
        app.click("Forget")
        // For this device, Forget opens the system Bluetooth settings, and its row stays paired.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        assertTrue(app.shows("DVC0099999") && app.shows("paired"))
    }

    @Test fun failedConnectShowsWhy() {
        // A CDS538 is refused, and the reason appears in the failure notice.
        StandIns.phoneUp(logger = StandInLogger(type = "CDS538"))
        val app = Driver(roots)
        app.advance(3500)
        app.click("DVC0012345")
        app.waitFor("Couldn't connect to DVC0012345")
        assertTrue(app.shows("The CDS538 is an obsolete logger; this app cannot configure it."))
        app.click("Dismiss")
        app.until("the failure gone") { !app.shows("Couldn't connect") }
        // Dismiss returns the session to Idle with the logger row still listed.
        assertTrue(app.session.state.value == SessionState.Idle && app.shows("DVC0012345"))
    }
}
