/*
 * Sends one terminal line to the logger, choosing the route by its first character. Lines starting
 * with "*" go raw over the link. Lines starting with "[" run through BracketCommands, with their
 * log output forwarded to the session. Any other line, including an empty one, is sent as a direct
 * command. A failed direct command becomes an error log entry.
 */
package systems.melnonia.mobile.session

import java.io.IOException

import systems.melnonia.mobile.device.DeviceType
import systems.melnonia.mobile.protocol.BracketCommands
import systems.melnonia.mobile.protocol.LogEntry
import systems.melnonia.mobile.protocol.LoggerCommands

internal suspend fun LoggerSession.sendTerminal(line: String, type: DeviceType) {
    try {
        when {
            line.startsWith("*") -> link.sendRaw(line)
            line.startsWith("[") ->
                BracketCommands.run(
                    client = commands,
                    type = type,
                    command = line,
                    log = SendTerminalLogger(this@sendTerminal),
                )
            else -> when (val out = commands.direct(line)) {
                is LoggerCommands.Outcome.Ok -> Unit
                is LoggerCommands.Outcome.Failed -> log(LogEntry(LogEntry.Kind.ERROR, out.message))
            }
        }
    } catch (e: IOException) {
        // Only IOException is caught here; any other exception reaches the caller.
        log(LogEntry(LogEntry.Kind.ERROR, "Write failed: ${e.message}"))
    }
}
