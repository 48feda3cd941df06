/*
 * Calls setLoopHighAlarm with the stored n and two fixed arguments, both 0.0, returning the
 * outcome unchanged.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetLoopHighAlarm(private val n: String) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> = commands.setLoopHighAlarm(n, 0.0, 0.0)
}
