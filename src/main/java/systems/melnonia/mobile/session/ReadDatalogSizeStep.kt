package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readDatalogSizeStep(commands: LoggerCommands, s: Ref.ObjectRef<LoggerSetup>): Boolean {
    return when (val r = commands.getDatalogSize()) {
        is LoggerCommands.Outcome.Ok -> {
            // Pair order matters: first (records stored) becomes datalogSize and second (capacity)
            // datalogMax. A failed read leaves both unchanged.
            s.element = s.element.copy(
                datalogSize = r.value.first, datalogMax = r.value.second,
            )
            true
        }
        is LoggerCommands.Outcome.Failed -> false
    }
}
