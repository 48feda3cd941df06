package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readRoamingStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getRoaming()) {
    is LoggerCommands.Outcome.Ok -> {
        // Replacing ref.element makes the new roaming flag visible to anything holding the same
        // ref.
        ref.element = ref.element.copy(roaming = outcome.value)
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
