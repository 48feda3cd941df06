package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome

/** Reads the SMS centre number into [setup]; false when the logger reports a failure. */
internal suspend fun LoggerSession.readSmsCentre(commands: LoggerCommands, setup: Ref.ObjectRef<LoggerSetup>): Boolean = when (val r = commands.getSmsCentre()) {
    is Outcome.Ok -> {
        // The caller sees the centre number through the shared Ref; a failed read leaves setup as
        // it was.
        setup.element = setup.element.copy(smsCentre = r.value)
        true
    }
    is Outcome.Failed -> false
}
