/*
 * Calls setApnUsername on the supplied commands with an empty string and returns that call's
 * outcome directly.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class ClearApnUsername : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setApnUsername("")
}
