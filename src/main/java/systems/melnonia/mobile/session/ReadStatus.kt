/*
 * Fetches the status block and, on an Ok outcome, copies its identity, network, clock, power and
 * record-count fields into the current logger setup in one update; a Failed outcome leaves the
 * setup unchanged and returns false.
 */
package systems.melnonia.mobile.session

import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/** Reads the identity/telemetry status block. Returns whether the read succeeded. */
internal suspend fun readStatus(
    commands: LoggerCommands,
    current: () -> LoggerSetup,
    update: (LoggerSetup) -> Unit,
): Boolean = when (val outcome = commands.getStatus()) {
    is LoggerCommands.Outcome.Ok -> {
        val status = outcome.value
        // Some fields change name on the way: version becomes firmwareVersion, port becomes
        // localPort, records becomes datalogSize and apn becomes apnName.
        update(
            current().copy(
                deviceCode = status.deviceCode,
                siteCode = status.siteCode,
                firmwareVersion = status.version,
                localIp = status.localIp,
                localPort = status.port,
                signalPercent = status.signalPercent,
                clock = status.clock,
                power = status.power,
                datalogSize = status.records,
                vendorCode = status.vendorCode,
                applicationCode = status.applicationCode,
                apnName = status.apn,
            ),
        )
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
