package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// LoopLow — the trimmed text parsed as a number.
suspend fun loopLowField(wire: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> = commands.setLoopLow(wire, raw.trim().toDouble())
