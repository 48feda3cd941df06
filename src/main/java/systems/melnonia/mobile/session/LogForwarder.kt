package systems.melnonia.mobile.session

import systems.melnonia.mobile.protocol.LogEntry

/** Forwards a log entry into the session's log. */
internal class LogForwarder(private val session: LoggerSession) : (LogEntry) -> Unit {
    /**
     * Lets the session's logging be passed wherever a plain function is expected.
     */
    override fun invoke(entry: LogEntry) = session.log(entry)
}
