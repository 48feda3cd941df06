package systems.melnonia.mobile.protocol

/** Result of a logger command — a reply or a structured failure the UI can show. */
sealed class PacketResult {
    data class Reply(val payload: String) : PacketResult() {
        fun startsWith(prefix: String): Boolean =
            payload.startsWith(prefix, ignoreCase = true)

        /**
         * Unlike startsWith, this removal is case-sensitive, so a differently cased header stays
         * in the result.
         */
        fun after(header: String): String = payload.removePrefix(header).trim()
    }

    data class Fail(val reason: Reason) : PacketResult() {
        /**
         * Only TIMEOUT and INDEX_MISMATCH carry the command-mode hint; the others point to a
         * different cause.
         */
        enum class Reason(val message: String) {
            TIMEOUT("No reply from the logger. $NOT_COMMAND_MODE"),
            INDEX_MISMATCH("The reply did not match the command. $NOT_COMMAND_MODE"),
            UNRECOGNISED("Logger did not recognise the command"),
            NOT_CONNECTED("Not connected"),
            IO("Bluetooth write failed"),
        }
        /**
         * Being const, this is inlined into the Reason messages above at compile time.
         */
        companion object {
            /** Hint appended to failures that can mean the logger is not in command mode. */
            const val NOT_COMMAND_MODE =
                "The logger may not be in command mode: check that first (Comms, Toggle command / " +
                    "streaming mode) and try again."
        }
    }
}
