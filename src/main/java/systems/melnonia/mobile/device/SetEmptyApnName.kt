/*
 * Suspending extension that calls setApnName with an empty string and returns its Outcome
 * unchanged.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setEmptyApnName(): LoggerCommands.Outcome<*> = setApnName("")
