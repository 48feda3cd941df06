/*
 * Fetches the logger's description and, on Ok, writes it into the LoggerSetup held by ref and
 * returns true.
 */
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
        // A Failed outcome skips this and returns false, so ref.element stays as before.
        ref.element = ref.element.copy(description = outcome.value)
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
