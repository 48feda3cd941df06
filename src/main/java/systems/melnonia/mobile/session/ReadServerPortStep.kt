/*
 * Reads the server port from the logger into the shared setup holder and returns true on success,
 * false on a failed command.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref

import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readServerPortStep(
    session: LoggerSession,
    commands: LoggerCommands,
    setup: Ref.ObjectRef<LoggerSetup>,
): Boolean =
    when (val r = commands.getServerPort()) { // server port
        is LoggerCommands.Outcome.Ok -> {
            // The holder gets a new copy with only serverPort changed; on failure the setup keeps
            // its earlier value.
            setup.element = setup.element.copy(serverPort = r.value)
            true
        }

        is LoggerCommands.Outcome.Failed -> false
    }
