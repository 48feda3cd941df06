/*
 * Calls setLoopUnits with the stored n and the fixed string mA, returning the outcome as is.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetLoopUnits(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setLoopUnits(n, "mA")
}
