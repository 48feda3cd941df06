/*
 * Sends a power threshold of 3.2 when the type is DeviceType.CDS543 and 4.75 for any other type,
 * then returns the command's outcome.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun applyPowerThreshold(commands: LoggerCommands, type: DeviceType): LoggerCommands.Outcome<*> =
    commands.setPowerThreshold(if (type == DeviceType.CDS543) 3.2 else 4.75)
