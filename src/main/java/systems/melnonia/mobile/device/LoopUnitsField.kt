package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// LoopUnits — unit text, sent trimmed.
suspend fun loopUnitsField(wire: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> = commands.setLoopUnits(wire, raw.trim())
