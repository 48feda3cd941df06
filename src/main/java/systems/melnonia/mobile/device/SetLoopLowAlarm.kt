/*
 * Calls setLoopLowAlarm with the stored n and two fixed arguments, both 0.0, returning the outcome
 * unchanged.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetLoopLowAlarm(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setLoopLowAlarm(n, 0.0, 0.0)
}
