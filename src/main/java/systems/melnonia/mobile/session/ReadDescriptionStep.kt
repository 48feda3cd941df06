package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readDescriptionStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getDescription()) {
    is LoggerCommands.Outcome.Ok -> {
        // The cast throws rather than returning false if the value is not a String, including
        // null.
        ref.element = ref.element.copy(description = outcome.value as String)
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
