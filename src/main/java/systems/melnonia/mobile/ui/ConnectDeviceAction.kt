/*
 * Packages one device's connect call as a no-argument callback that forwards to session.connect.
 */
package systems.melnonia.mobile.ui

import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.session.LoggerSession

private class ConnectDeviceAction(
    private val session: LoggerSession,
    private val d: DeviceInfo
) : () -> Unit {

    override fun invoke() {
        session.connect(d)
    }
}
