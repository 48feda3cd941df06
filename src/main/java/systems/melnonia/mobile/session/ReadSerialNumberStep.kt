/*
 * Fetches the serial number from the logger and stores it in the caller's shared setup on success.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readSerialNumberStep(commands: LoggerCommands, s: Ref.ObjectRef<LoggerSetup>): Boolean {
    return when (val r = commands.getSerialNumber()) {
        is LoggerCommands.Outcome.Ok -> {
            // Writing through the reference lets the caller read the updated setup after this step
            // returns true.
            s.element = s.element.copy(serialNumber = r.value)
            true
        }
        is LoggerCommands.Outcome.Failed -> false
    }
}
