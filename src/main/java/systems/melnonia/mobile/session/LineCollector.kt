package systems.melnonia.mobile.session

import kotlinx.coroutines.flow.FlowCollector
import systems.melnonia.mobile.protocol.LogEntry

/**
 * The line buffer fed by the connection's decoded text stream (CR, LF or CRLF ends a line).
 * Every completed line is logged as a response unless incoming text is muted or the line is
 * an indexed reply; the `[COMMAND MODE][SECURE]` line is handed on to the session while it
 * is ready.
 */
internal class LineCollector(private val session: LoggerSession) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        session.lineBuffer.append(value)
        while (true) {
            val separator = session.lineBuffer.indexOfAny(charArrayOf('\r', '\n'))
            if (separator < 0) break // partial line — wait for more bytes
            // A CR at the very end may be the first half of a CRLF whose LF has not arrived
            // yet: wait for it.
            if (session.lineBuffer[separator] == '\r' &&
                separator + 1 >= session.lineBuffer.length
            ) break
            // A CRLF is consumed as one terminator, so the LF never ends a second, empty line. For
            // example, "ok\r\nx" yields "ok\r\n" and leaves "x" buffered.
            val end =
                if (session.lineBuffer[separator] == '\r' &&
                    separator + 1 < session.lineBuffer.length &&
                    session.lineBuffer[separator + 1] == '\n'
                ) separator + 2 else separator + 1
            val line = session.lineBuffer.substring(0, end)
            session.lineBuffer.delete(0, end)
            if (!session.muteIncoming && !session.isIndexedReply(line)) {
                session.log(LogEntry(LogEntry.Kind.RESPONSE, line))
            }
            // This is checked even when the line was not logged, so muting or an indexed reply
            // never hides the secure line.
            if ("[COMMAND MODE][SECURE]" in line &&
                session._state.value is SessionState.Ready
            ) {
                session.onSecureLine()
            }
        }
    }
}
