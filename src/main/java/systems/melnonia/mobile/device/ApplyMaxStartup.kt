/*
 * Sends a fixed max startup value of 60 and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyMaxStartup(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setMaxStartup(60)
