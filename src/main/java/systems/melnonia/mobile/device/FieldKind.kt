package systems.melnonia.mobile.device

/** The kind of row a field is edited with. */
enum class FieldKind {
    /**
     * Picks the row widget only; gating comes from FieldSpec predicates.
     */
    TEXT, NUMBER, DECIMAL, MULTILINE, SWITCH, POWER_MODE, APP_TYPE, CHOICE
}
