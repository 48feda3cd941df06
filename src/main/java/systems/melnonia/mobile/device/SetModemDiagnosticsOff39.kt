/*
 * Suspending extension that calls setModemDiagnostics(false) and returns its Outcome, like the 35
 * and 37 variants.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setModemDiagnosticsOff39(): LoggerCommands.Outcome<*> = setModemDiagnostics(false)
