/*
 * Suspending extension that calls setLatitude with 0.0 and returns that call's Outcome unchanged.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setLatitudeZero(): LoggerCommands.Outcome<*> = setLatitude(0.0)
