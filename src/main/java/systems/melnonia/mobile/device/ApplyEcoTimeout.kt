/*
 * Sends a fixed eco timeout of 5 and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyEcoTimeout(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setEcoTimeout(5)
