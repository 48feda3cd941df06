package systems.melnonia.mobile.session

import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.device.DeviceType

/** Where the session stands: no logger, connecting to one, connected, or a failed attempt. */
sealed class SessionState {
    object Idle : SessionState()

    /** Working through [step] of the connect sequence for [device]. */
    data class Connecting(val device: DeviceInfo, val step: ConnectStep) : SessionState()

    /** Connected to a logger of [type]; [securityOn] is its Bluetooth security as read back. */
    data class Ready(val type: DeviceType, val securityOn: Boolean) : SessionState()

    /** The attempt to connect to [device] failed with [message]. */
    data class Failed(val device: DeviceInfo, val message: String) : SessionState() {
        val deviceName: String get() = device.displayName
    }
}
