package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome

/** Reads the NB-IoT bands into [setup]; false when the logger reports a failure. */
internal suspend fun LoggerSession.readNbiotBands(commands: LoggerCommands, setup: Ref.ObjectRef<LoggerSetup>): Boolean = when (val r = commands.getNbiotBands()) {
    is Outcome.Ok -> {
        // Only the bands field changes; the copy keeps other fields, and the caller observes the
        // new setup through the Ref.
        setup.element = setup.element.copy(nbiotBands = r.value)
        true
    }
    is Outcome.Failed -> false
}
