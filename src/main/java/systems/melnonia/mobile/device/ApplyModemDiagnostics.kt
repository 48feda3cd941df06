/*
 * Sends false for modem diagnostics and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyModemDiagnostics(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setModemDiagnostics(false)
