/*
 * Sends the fixed description "Factory Default" and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyDescription(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setDescription("Factory Default")
