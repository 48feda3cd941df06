package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Clear the SMS centre.
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applySmsCentre() = setSmsCentre("")
