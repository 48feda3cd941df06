/*
 * Asks the logger for its configuration data and, when the read succeeds, stores it in the shared
 * LoggerSetup held by ref.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readConfigurationDataStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getConfigurationData()) {
    is LoggerCommands.Outcome.Ok -> {
        ref.element = ref.element.copy(userConfigurationData = outcome.value)
        // On Failed the result is false and ref.element is left unchanged.
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
