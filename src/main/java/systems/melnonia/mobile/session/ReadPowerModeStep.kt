package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.model.PowerMode
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readPowerModeStep(
    session: LoggerSession,
    commands: LoggerCommands,
    ref: Ref.ObjectRef<LoggerSetup>,
): Boolean = when (val outcome = commands.getPowerMode()) {
    is LoggerCommands.Outcome.Ok -> {
        // Only powerMode is replaced; the cast to PowerMode throws if the command returns any
        // other type.
        ref.element = ref.element.copy(powerMode = outcome.value as PowerMode)
        true
    }
    is LoggerCommands.Outcome.Failed -> false
}
