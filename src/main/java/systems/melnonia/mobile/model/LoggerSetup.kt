/*
 * Holds one logger's configuration and status as an immutable value, with defaults so a partial
 * record can still be built. Two computed properties interpret the stored power text and the IO
 * voltage.
 */
package systems.melnonia.mobile.model

/**
 * Every field defaults to empty, zero or false, except powerMode BATTERY, ecoTimeout 5 and
 * ecoHoldoff 7.
 */
data class LoggerSetup(
    val deviceCode: String = "",
    val siteCode: String = "",
    val serialNumber: String = "",
    val firmwareVersion: String = "",
    val localIp: String = "",
    val localPort: Int = 0,
    val signalPercent: Int = 0,
    val clock: String = "",
    val power: String = "",
    val datalogSize: Int = 0,
    val datalogMax: Int = 0,
    val vendorCode: String = "",
    val description: String = "",
    val applicationCode: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val wakeupPeriod: Int = 0,
    val datalogPeriod: Int = 0,
    val powerMode: PowerMode = PowerMode.BATTERY,
    val userConfigurationData: String = "",
    val apnName: String = "",
    val apnUsername: String = "",
    val apnPassword: String = "",
    val pincode: String = "",
    val serverName: String = "",
    val serverPort: Int = 0,
    val roaming: Boolean = false,
    val modemDiagnostics: Boolean = false,
    val nbiotBands: String = "",
    val nbiotScrambling: Boolean = false,
    val primaryDns: String = "",
    val secondaryDns: String = "",
    val smsCentre: String = "",
    val pulse1: PulseSetup = PulseSetup(),
    val pulse2: PulseSetup = PulseSetup(),
    val pulse: PulseSetup = PulseSetup(),
    val ecoTimeout: Int = 5,
    val ecoHoldoff: Int = 7,
    val loop: LoopSetup = LoopSetup(),
    val loop1: LoopSetup = LoopSetup(),
    val loop2: LoopSetup = LoopSetup(),
    val maxStartup: Int = 0,
    val commsTimeout: Int = 0,
    val heartbeatTime: Int = 0,
    val powerThreshold: Double = 0.0,
    val io: IoStatus = IoStatus()
) {
    // The match ignores case and checks only the prefix, so "battery" gives true, while "Mains" or
    // an empty string gives false.
    val onBattery: Boolean get() = power.uppercase().startsWith("BATT")

    /** Battery % ( 3.3V→0 … 4.3V→100 ), or null when no voltage is known. */
    val batteryPercent: Int? get() = io.voltage?.let { v -> when {
        // Values above 4.3 clamp to 100. Below that, the offset from 3.3 scales linearly,
        // truncates, and clamps at zero: 3.85 gives 55, and 3.0 gives 0.
        v > 4.3 -> 100
        else -> (((v - 3.3) / 1.0) * 100).toInt().coerceAtLeast(0)
    } }
}
