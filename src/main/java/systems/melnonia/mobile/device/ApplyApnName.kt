package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Apply default APN name.
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applyApnName() = setApnName("internet")
