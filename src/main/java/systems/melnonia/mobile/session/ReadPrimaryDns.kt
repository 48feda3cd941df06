package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome

/** Reads the primary DNS into [setup]; false when the logger reports a failure. */
internal suspend fun LoggerSession.readPrimaryDns(commands: LoggerCommands, setup: Ref.ObjectRef<LoggerSetup>): Boolean = when (val r = commands.getPrimaryDns()) {
    is Outcome.Ok -> {
        // Writes back through the Ref so the caller sees the primary DNS; a failure keeps the
        // earlier setup unchanged.
        setup.element = setup.element.copy(primaryDns = r.value)
        true
    }
    is Outcome.Failed -> false
}
