package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Set site code to the system default
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applySiteCode() = setSiteCode("Factory")
