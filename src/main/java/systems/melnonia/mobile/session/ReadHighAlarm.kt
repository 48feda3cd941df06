package systems.melnonia.mobile.session

import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/** Reads the high alarm point and its hysteresis (mA); returns whether the read succeeded. */
internal suspend fun readHighAlarm(
    commands: LoggerCommands,
    wire: String,
    current: () -> LoopSetup,
    update: (LoopSetup) -> Unit,
): Boolean = when (val outcome = commands.getLoopHighAlarm(wire)) {
    is LoggerCommands.Outcome.Ok -> {
        // Point and hysteresis come from one reply and are written in one update, so they never mix
        // values from different reads.
        update(
            current().copy(
                highAlarmMa = outcome.value.first,
                highHystMa = outcome.value.second,
            ),
        )
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
