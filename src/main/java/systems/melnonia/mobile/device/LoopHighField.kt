package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// LoopHigh — the trimmed text parsed as a number.
suspend fun loopHighField(wire: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> = commands.setLoopHigh(wire, raw.trim().toDouble())
