package systems.melnonia.mobile.device

/** Section groups of the setup view. */
enum class Section(val title: String) {
    GENERAL("General"),
    COMMUNICATIONS("Communications"),
    PULSE("Pulse inputs"),
    /** Single-loop card. */
    LOOP("4-20mA current loop"),
    /** Per-loop cards. */
    LOOP1("4-20mA current loop 1"),
    /**
     * LOOP1 and LOOP2 titles differ only in the trailing number.
     */
    LOOP2("4-20mA current loop 2")
}
