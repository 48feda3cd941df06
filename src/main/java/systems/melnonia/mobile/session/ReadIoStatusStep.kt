/*
 * Fetches the IO status from the logger and folds it into the caller's shared setup.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readIoStatusStep(
    session: LoggerSession,
    commands: LoggerCommands,
    s: Ref.ObjectRef<LoggerSetup>,
): Boolean {
    return when (val r = commands.getIoStatus()) {
        is LoggerCommands.Outcome.Ok -> {
            // The session's mergeIo gets the current setup and the read value, and its result
            // replaces s.element.
            s.element = session.mergeIo(s.element, r.value)
            true
        }
        is LoggerCommands.Outcome.Failed -> false
    }
}
