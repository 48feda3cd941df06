/*
 * Reads the logger's power mode into the shared LoggerSetup through ref and returns whether the
 * command succeeded.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readPowerModeStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getPowerMode()) {
    is LoggerCommands.Outcome.Ok -> {
        // Only powerMode is replaced.
        ref.element = ref.element.copy(powerMode = outcome.value)
        // Failed returns false without touching ref.element, so earlier values remain.
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
