package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Set secondary DNS server address
 * @param stratus Boolean value true leaves the address empty.
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applySecondaryDns(stratus: Boolean): LoggerCommands.Outcome<*> {
    // Same rule as the primary: stratus writes an empty address, otherwise the second resolver.
    return setSecondaryDns(if (stratus) "" else "8.8.4.4")
}
