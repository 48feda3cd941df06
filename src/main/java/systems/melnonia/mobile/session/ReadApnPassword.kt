package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome

/** Reads the APN password into [setup]; false when the logger reports a failure. */
internal suspend fun LoggerSession.readApnPassword(commands: LoggerCommands, setup: Ref.ObjectRef<LoggerSetup>): Boolean = when (val r = commands.getApnPassword()) {
    is Outcome.Ok -> {
        // Replaces the shared setup with a copy so the caller's Ref sees it; on failure the setup
        // is left untouched.
        setup.element = setup.element.copy(apnPassword = r.value)
        true
    }
    is Outcome.Failed -> false
}
