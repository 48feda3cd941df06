package systems.melnonia.mobile.session

import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/** Reads the low alarm point and its hysteresis (mA); returns whether the read succeeded. */
internal suspend fun readLowAlarm(
    commands: LoggerCommands,
    wire: String,
    current: () -> LoopSetup,
    update: (LoopSetup) -> Unit,
): Boolean = when (val outcome = commands.getLoopLowAlarm(wire)) {
    is LoggerCommands.Outcome.Ok -> {
        // Point and hysteresis are stored together from a single reply; a failed read changes
        // neither.
        update(
            current().copy(
                lowAlarmMa = outcome.value.first,
                lowHystMa = outcome.value.second,
            ),
        )
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
