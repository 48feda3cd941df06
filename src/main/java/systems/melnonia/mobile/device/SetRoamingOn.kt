/*
 * Suspending extension that calls setRoaming(true) and returns that call's Outcome unchanged to
 * the caller.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setRoamingOn(): LoggerCommands.Outcome<*> = setRoaming(true)
