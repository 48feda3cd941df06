/*
 * Calls setLoopLow with the stored n and a fixed 4.0, returning the outcome as is.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetLoopLow(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setLoopLow(n, 4.0)
}
