package systems.melnonia.mobile.protocol

/** A line in the session log. */
data class LogEntry(
    val kind: Kind,
    val text: String,
    val time: Long = System.currentTimeMillis(),
) {
    /**
     * Entry time defaults to the moment of construction, in epoch milliseconds.
     */
    enum class Kind { COMMAND, RESPONSE, ERROR, INFO }
}
