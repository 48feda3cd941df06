package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome

/** Reads the NB-IoT scrambling flag into [setup]; false when the logger reports a failure. */
internal suspend fun LoggerSession.readNbiotScrambling(commands: LoggerCommands, setup: Ref.ObjectRef<LoggerSetup>): Boolean = when (val r = commands.getNbiotScrambling()) {
    is Outcome.Ok -> {
        // The flag is a Boolean, unlike the string fields; a failure returns false and leaves the
        // previous setup in the Ref.
        setup.element = setup.element.copy(nbiotScrambling = r.value)
        true
    }
    is Outcome.Failed -> false
}
