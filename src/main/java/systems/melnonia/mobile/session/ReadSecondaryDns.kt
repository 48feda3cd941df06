package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome

/** Reads the secondary DNS into [setup]; false when the logger reports a failure. */
internal suspend fun LoggerSession.readSecondaryDns(commands: LoggerCommands, setup: Ref.ObjectRef<LoggerSetup>): Boolean = when (val r = commands.getSecondaryDns()) {
    is Outcome.Ok -> {
        // Copy changes only the secondary DNS and keeps the rest; on failure nothing is written
        // and false is returned.
        setup.element = setup.element.copy(secondaryDns = r.value)
        true
    }
    is Outcome.Failed -> false
}
