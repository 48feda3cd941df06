package systems.melnonia.mobile.device

import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Set primary DNS server address
 * @param stratus Boolean value true leaves the address empty.
 * @receiver LoggerCommands the command interface to the connected logger
 */
suspend fun LoggerCommands.applyPrimaryDns(stratus: Boolean): LoggerCommands.Outcome<*> {
    // The address is always written: empty when stratus is true, otherwise the fixed public
    // resolver.
    return setPrimaryDns(if (stratus) "" else "8.8.8.8")
}
