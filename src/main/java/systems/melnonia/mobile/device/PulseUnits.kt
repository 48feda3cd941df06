/*
 * Adds a shortcut for writing pulse units with the unit fixed to "m3".
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Passes n through unchanged to setPulseUnits and returns its result.
 */
suspend fun LoggerCommands.setPulseUnitsM3(n: String) = setPulseUnits(n, "m3")
