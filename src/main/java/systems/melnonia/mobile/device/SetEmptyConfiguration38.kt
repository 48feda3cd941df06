/*
 * Suspending extension with the same body as setEmptyConfiguration36 and setEmptyConfiguration40:
 * setConfigurationData with an empty string.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

suspend fun LoggerCommands.setEmptyConfiguration38(): LoggerCommands.Outcome<*> = setConfigurationData("")
