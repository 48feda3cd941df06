/*
 * Suspending extension that calls setConfigurationData with an empty string and returns its
 * Outcome unchanged.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setEmptyConfiguration36(): LoggerCommands.Outcome<*> = setConfigurationData("")
