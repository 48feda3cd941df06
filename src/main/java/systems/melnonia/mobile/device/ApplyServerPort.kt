package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Set server port to the system default
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applyServerPort() = setServerPort(13000)
