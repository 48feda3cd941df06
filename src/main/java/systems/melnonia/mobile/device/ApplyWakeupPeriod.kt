package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Default every 360 minutes or four times a day
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applyWakeupPeriod() = setWakeupPeriod(360)
