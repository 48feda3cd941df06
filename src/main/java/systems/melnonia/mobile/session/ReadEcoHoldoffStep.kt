/*
 * Fetches the eco holdoff from the logger and records it in the caller's shared setup when the
 * read succeeds.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readEcoHoldoffStep(commands: LoggerCommands, s: Ref.ObjectRef<LoggerSetup>): Boolean {
    return when (val r = commands.getEcoHoldoff()) {
        is LoggerCommands.Outcome.Ok -> {
            s.element = s.element.copy(ecoHoldoff = r.value)
            true
        }
        is LoggerCommands.Outcome.Failed -> false
    }
}
