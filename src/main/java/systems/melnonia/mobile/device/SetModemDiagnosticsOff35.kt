/*
 * Suspending extension that calls setModemDiagnostics(false) and returns its Outcome, like the 37
 * and 39 variants.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setModemDiagnosticsOff35(): LoggerCommands.Outcome<*> = setModemDiagnostics(false)
