package systems.melnonia.mobile.device

import systems.melnonia.mobile.model.PowerMode
import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * The power mode comes from the caller and is passed on unchanged.
 */
suspend fun applyPowerMode(
    commands: LoggerCommands,
    power: PowerMode,
): LoggerCommands.Outcome<*> = commands.setPowerMode(power)
