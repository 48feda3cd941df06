package systems.melnonia.mobile.session

import systems.melnonia.mobile.protocol.LogEntry

/** Forwards log entries to the session's log. */
internal class SendTerminalLogger(private val session: LoggerSession) : (LogEntry) -> Unit {
    /**
     * Passed as BracketCommands' log callback so its entries reach the session log.
     */
    override fun invoke(entry: LogEntry) = session.log(entry)
}
