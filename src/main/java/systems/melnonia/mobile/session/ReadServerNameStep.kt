/*
 * Reads the server name from the logger into the shared setup holder and returns true on success,
 * false on a failed command.
 */
package systems.melnonia.mobile.session

import kotlin.jvm.internal.Ref

import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun readServerNameStep(
    session: LoggerSession,
    commands: LoggerCommands,
    setup: Ref.ObjectRef<LoggerSetup>,
): Boolean =
    when (val r = commands.getServerName()) { // server name
        is LoggerCommands.Outcome.Ok -> {
            // The holder gets a new copy with only serverName changed; on failure the setup keeps
            // its earlier value.
            setup.element = setup.element.copy(serverName = r.value)
            true
        }

        is LoggerCommands.Outcome.Failed -> false
    }
