package systems.melnonia.mobile.session

import kotlinx.coroutines.flow.update

import systems.melnonia.mobile.protocol.LoggerCommands

/** Turns Bluetooth security on (with [newPassword]) or off; the member [LoggerSession.setBluetoothSecurity] runs it. */
suspend fun LoggerSession.applyBluetoothSecurity(
    on: Boolean,
    newPassword: String,
): ToolResult {
    // Turning security off always sends an empty password; turning it on trims surrounding spaces.
    val password = if (on) newPassword.trim() else ""
    // Checked before any device command, so a blank password is never sent.
    if (on && password.isBlank()) {
        return ToolResult(
            title = "Bluetooth security",
            rows = emptyList(),
            error = "Enter a password to turn security on.",
        )
    }
    // Any failed command returns early, leaving sessionPassword and state untouched.
    when (val cfg = commands.configureBluetooth()) {
        is LoggerCommands.Outcome.Ok -> Unit
        is LoggerCommands.Outcome.Failed ->
            return ToolResult(
                title = "Bluetooth security",
                rows = emptyList(),
                error = "CONFIGURE BLUETOOTH failed: ${cfg.message}",
            )
    }
    when (val pw = commands.setBluetoothPassword(password)) {
        is LoggerCommands.Outcome.Ok -> Unit
        is LoggerCommands.Outcome.Failed ->
            return ToolResult(
                title = "Bluetooth security",
                rows = emptyList(),
                error = "SET BLUETOOTH PASSWORD failed: ${pw.message}",
            )
    }
    // Fall back to the requested setting when the device state cannot be read back
    val securityOn = commands.getBluetoothSecurity().valueOrNull() ?: on
    // The password is kept only when the read-back, or the fallback, says security is on.
    sessionPassword = if (securityOn) password else null
    // Only a Ready state carries the security flag; other states pass through unchanged.
    _state.update { current ->
        if (current is SessionState.Ready) current.copy(securityOn = securityOn) else current
    }
    return ToolResult(
        title = "Bluetooth security",
        rows = listOf("Security" to if (securityOn) "On" else "Off"),
    )
}
