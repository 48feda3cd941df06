package systems.melnonia.mobile.device

import systems.melnonia.mobile.model.PowerMode
import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * This is the only setter here whose value comes from the caller, and it is passed on unchanged.
 */
suspend fun applyPowerMode(
    commands: LoggerCommands,
    power: PowerMode,
): LoggerCommands.Outcome<*> = commands.setPowerMode(power)
