/*
 * Calls setGeneratorDelay with the stored n, unchecked, and a fixed 0.1, returning the outcome as
 * is.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetGeneratorDelay(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setGeneratorDelay(n, 0.1)
}
