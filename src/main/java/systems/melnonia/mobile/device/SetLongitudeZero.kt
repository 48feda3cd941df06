/*
 * Suspending extension that calls setLongitude with 0.0 and returns that call's Outcome unchanged.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setLongitudeZero(): LoggerCommands.Outcome<*> = setLongitude(0.0)
