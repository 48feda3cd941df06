package systems.melnonia.mobile.session

import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/** Reads the first and second high alarms; returns whether the read succeeded. */
internal suspend fun readHighAlarm(
    commands: LoggerCommands,
    wire: String,
    current: () -> LoopSetup,
    update: (LoopSetup) -> Unit,
): Boolean = when (val outcome = commands.getLoopHighAlarm(wire)) {
    is LoggerCommands.Outcome.Ok -> {
        // Both high alarms come from one reply and are written in one update, so they never mix
        // values from different reads.
        update(
            current().copy(
                highAlarmFirst = outcome.value.first.toDouble(),
                highAlarmSecond = outcome.value.second.toDouble(),
            ),
        )
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
