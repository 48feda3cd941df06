// Stands in for the phone's part: Bluetooth on, the app's Bluetooth permissions granted, the stand-in
// logger in range (paired or found by discovery), the web stand-in up; and a bounded looper idle.
package systems.melnonia.mobile.stubs

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import systems.melnonia.mobile.bt.BluetoothScanner

object StandIns {
    /** Readies the phone for [logger] (paired when [bonded]) and returns it. */
    fun phoneUp(
        app: Application = RuntimeEnvironment.getApplication(),
        logger: StandInLogger = StandInLogger(),
        bonded: Boolean = true,
    ): StandInLogger {
        // The display: frames come as the looper clock moves, so idling ends while an animation runs.
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(*BluetoothScanner(app).requiredPermissions().toTypedArray())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        ShadowLoggerDevice.loggers.clear()
        ShadowLoggerDevice.loggers[logger.address] = logger
        ShadowLoggerDevice.bond(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(logger.address), bonded, broadcast = false)
        WebStandIn.start()
        return logger
    }

    /** The logger answers the app's discovery scan (ACTION_FOUND), and the scan ends. */
    fun discover(logger: StandInLogger) = ShadowLoggerDevice.found(logger)

    /**
     * Runs the main looper in 50 ms steps of its clock (with real pauses for the link threads) until
     * [until] holds or [ms] of looper time have passed; returns whether [until] held.
     */
    fun idle(ms: Long, until: () -> Boolean = { false }): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 50).toInt()) {
            looper.idleFor(Duration.ofMillis(50))
            if (until()) return true
            Thread.sleep(10)
        }
        return until()
    }
}
