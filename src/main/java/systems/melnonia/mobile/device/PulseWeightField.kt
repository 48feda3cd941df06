package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

// PulseWeight — sets the new weight; if that succeeds, the counter is
// rewritten as the current reading divided by the new weight, rounded down,
// so the reading stays the same.
suspend fun pulseWeightField(wire: String, kReading: String, commands: LoggerCommands, raw: String, context: SaveContext): LoggerCommands.Outcome<*> {
    val weight = raw.trim().toDouble()
    val weightOutcome = commands.setPulseWeight(wire, weight)
    // On failure the counter is left alone, so it still matches the unchanged weight.
    if (!weightOutcome.isOk) return weightOutcome
    // E.g. reading 10 at weight 3 gives 3.
    val counter = SetupFields.pulsesOf(context.double(kReading), weight)
    return commands.setPulseCounter(wire, counter)
}
