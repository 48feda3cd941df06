package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// PulseCounter — the typed total divided by the pulse weight, rounded down,
// is sent as the counter.
suspend fun pulseCounterField(wire: String, kWeight: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> {
    // E.g. typing 12.7 with a weight of 0.5 sends floor(25.4) = 25 pulses.
    val total = SetupFields.pulsesOf(raw.trim().toDouble(), SetupFields.pulseWeightOf(kWeight, context))
    return commands.setPulseCounter(wire, total)
}
