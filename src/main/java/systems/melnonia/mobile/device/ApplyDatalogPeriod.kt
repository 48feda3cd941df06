/*
 * Sends a fixed datalog period of 5 and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyDatalogPeriod(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setDatalogPeriod(5)
