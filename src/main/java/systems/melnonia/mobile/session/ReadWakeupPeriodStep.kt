/*
 * Reads the logger's wakeup period and, on Ok, replaces ref.element with a copy holding it; the
 * Boolean reports whether the read worked.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readWakeupPeriodStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getWakeupPeriod()) {
    is LoggerCommands.Outcome.Ok -> {
        // copy keeps fields filled by earlier steps.
        ref.element = ref.element.copy(wakeupPeriod = outcome.value)
        // Failed returns false and leaves ref.element unchanged.
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
