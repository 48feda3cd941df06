/*
 * A suspend function object that passes an empty string to setApnPassword and returns the
 * resulting outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class ClearApnPassword : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setApnPassword("")
}
