package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Clear the APN password.
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applyApnPassword() = setApnPassword("")
