/*
 * Fetches the latitude from the logger and stores it in the caller's shared setup on success.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readLatitudeStep(commands: LoggerCommands, s: Ref.ObjectRef<LoggerSetup>): Boolean {
    return when (val r = commands.getLatitude()) {
        is LoggerCommands.Outcome.Ok -> {
            s.element = s.element.copy(latitude = r.value)
            // True tells the caller the read worked, and Failed gives false with the setup
            // untouched.
            true
        }
        is LoggerCommands.Outcome.Failed -> false
    }
}
