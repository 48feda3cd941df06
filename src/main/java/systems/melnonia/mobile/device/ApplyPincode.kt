package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Set PIN code to empty
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applyPincode() = setPincode("")
