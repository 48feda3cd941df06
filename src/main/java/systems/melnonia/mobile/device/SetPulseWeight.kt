/*
 * Calls setPulseWeight with the stored n, unchecked, and a fixed 1.0, returning the outcome as is.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetPulseWeight(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setPulseWeight(n, 1.0)
}
