package systems.melnonia.mobile.session

import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/** Reads the generator delay; returns whether the read succeeded. */
internal suspend fun readGeneratorDelay(
    commands: LoggerCommands,
    wire: String,
    current: () -> LoopSetup,
    update: (LoopSetup) -> Unit,
): Boolean = when (val outcome = commands.getGeneratorDelay(wire)) {
    is LoggerCommands.Outcome.Ok -> {
        // On failure, update is never called and the setup stays as it was.
        update(current().copy(generatorDelay = outcome.value))
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
