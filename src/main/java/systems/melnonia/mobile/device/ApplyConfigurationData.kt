/*
 * Sends an empty string as configuration data and returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyConfigurationData(commands: LoggerCommands): LoggerCommands.Outcome<*> =
    commands.setConfigurationData("")
