/*
 * Suspending extension that passes appCode straight to setApplicationCode and returns that call's
 * Outcome unchanged.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.applyApplicationCode(appCode: Int): LoggerCommands.Outcome<*> = setApplicationCode(appCode)
