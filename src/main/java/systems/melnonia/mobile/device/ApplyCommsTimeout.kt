/*
 * Sends a fixed comms timeout of 60 and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyCommsTimeout(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setCommsTimeout(60)
