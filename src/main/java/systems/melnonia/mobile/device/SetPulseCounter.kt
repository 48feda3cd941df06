/*
 * Calls setPulseCounter with the stored n and a fixed Long of 0, returning the outcome as is.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetPulseCounter(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setPulseCounter(n, 0L)
}
