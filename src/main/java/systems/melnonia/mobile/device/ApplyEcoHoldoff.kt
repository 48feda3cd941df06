/*
 * Sends a fixed eco holdoff of 7 and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyEcoHoldoff(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setEcoHoldoff(7)
