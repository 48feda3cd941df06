/*
 * Sends setGeneratorMode for the stored n, passing the string ON when on is true and OFF
 * otherwise, then returns the outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

internal class SetGeneratorMode(
    private val n: String,
    private val on: Boolean
) : suspend (LoggerCommands) -> LoggerCommands.Outcome<*> {
    override suspend fun invoke(commands: LoggerCommands): LoggerCommands.Outcome<*> =
        commands.setGeneratorMode(n, if (on) "ON" else "OFF")
}
