/*
 * Fetches the eco timeout from the logger and records it in the caller's shared setup on success.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readEcoTimeoutStep(commands: LoggerCommands, s: Ref.ObjectRef<LoggerSetup>): Boolean {
    return when (val r = commands.getEcoTimeout()) {
        is LoggerCommands.Outcome.Ok -> {
            // The new copy goes back through the reference so the caller sees it, and every other
            // field is kept.
            s.element = s.element.copy(ecoTimeout = r.value)
            true
        }
        is LoggerCommands.Outcome.Failed -> false
    }
}
