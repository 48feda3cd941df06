/*
 * Fetches the generator mode for one wire and, only on an Ok outcome, writes it into a copy of the
 * current loop setup.
 */
package systems.melnonia.mobile.session

import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/** Reads the generator mode; returns whether the read succeeded. */
internal suspend fun readGeneratorMode(
    commands: LoggerCommands,
    wire: String,
    current: () -> LoopSetup,
    update: (LoopSetup) -> Unit,
): Boolean = when (val outcome = commands.getGeneratorMode(wire)) {
    is LoggerCommands.Outcome.Ok -> {
        // All other loop setup fields keep their current values.
        update(current().copy(generatorMode = outcome.value))
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
