package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// GeneratorDelay — the trimmed text parsed as a number.
suspend fun generatorDelayField(wire: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> = commands.setGeneratorDelay(wire, raw.trim().toDouble())
