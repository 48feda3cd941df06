package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// PulseUnits — unit text, sent trimmed.
suspend fun pulseUnitsField(wire: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> = commands.setPulseUnits(wire, raw.trim())
