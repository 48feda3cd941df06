/*
 * Fetches the longitude from the logger and stores it in the caller's shared setup when the read
 * succeeds.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readLongitudeStep(commands: LoggerCommands, s: Ref.ObjectRef<LoggerSetup>): Boolean {
    return when (val r = commands.getLongitude()) {
        is LoggerCommands.Outcome.Ok -> {
            // Only longitude changes, because copy keeps every other field of the current setup.
            s.element = s.element.copy(longitude = r.value)
            true
        }
        is LoggerCommands.Outcome.Failed -> false
    }
}
