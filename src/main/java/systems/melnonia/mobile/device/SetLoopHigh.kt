/*
 * Calls setLoopHigh with the stored n, unchecked, and a fixed 20.0, returning the outcome as is.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetLoopHigh(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setLoopHigh(n, 20.0)
}
