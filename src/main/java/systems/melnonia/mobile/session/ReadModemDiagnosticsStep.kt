package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * true means modemDiagnostics now holds the read value; false means ref.element was left as
 * it was.
 */
internal suspend fun readModemDiagnosticsStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getModemDiagnostics()) {
    is LoggerCommands.Outcome.Ok -> {
        ref.element = ref.element.copy(modemDiagnostics = outcome.value)
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
