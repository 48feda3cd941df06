package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// GeneratorMode — sent verbatim.
suspend fun generatorModeField(wire: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> = commands.setGeneratorMode(wire, raw)
