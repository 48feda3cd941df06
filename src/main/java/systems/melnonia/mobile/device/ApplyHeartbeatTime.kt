/*
 * Sends a fixed heartbeat time of 10 and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyHeartbeatTime(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setHeartbeatTime(10)
