package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome

/** Reads the PIN into [setup]; false when the logger reports a failure. */
internal suspend fun LoggerSession.readPincode(commands: LoggerCommands, setup: Ref.ObjectRef<LoggerSetup>): Boolean = when (val r = commands.getPincode()) {
    is Outcome.Ok -> {
        // The caller reads the PIN through the shared Ref; a failure returns false without
        // changing any field of setup.
        setup.element = setup.element.copy(pincode = r.value)
        true
    }
    is Outcome.Failed -> false
}
