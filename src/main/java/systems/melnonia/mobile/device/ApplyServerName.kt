package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Set server address to the system default
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applyServerName() = setServerName("logger-server.example")
