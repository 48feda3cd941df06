/*
 * Reads the logger's datalog period and copies it into the shared LoggerSetup; the Boolean result
 * reports whether the read succeeded.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readDatalogPeriodStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getDatalogPeriod()) {
    is LoggerCommands.Outcome.Ok -> {
        // Other fields of ref.element stay as they were because copy changes only datalogPeriod.
        ref.element = ref.element.copy(datalogPeriod = outcome.value)
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
