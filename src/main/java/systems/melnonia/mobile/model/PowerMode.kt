package systems.melnonia.mobile.model

/**
 * The logger's configured power source. [wire] is the value the logger sends and accepts; [label] is
 * the wording shown to the user.
 */
enum class PowerMode(val wire: String, val label: String) {
    /**
     * The wire strings must match the logger's spelling; fromWire ignores only case and
     * surrounding whitespace when comparing.
     */
    MAINS("MAINS", "External 12V power (streaming)"),
    BATTERY("BATTERY", "Battery"),
    DUAL("DUAL", "Both");

    companion object {
        /** Case-insensitive match on the trimmed wire value; unknown or missing values fall back to [BATTERY]. */
        fun fromWire(s: String?): PowerMode =
            entries.firstOrNull { it.wire.equals(s?.trim(), ignoreCase = true) } ?: BATTERY
    }
}
