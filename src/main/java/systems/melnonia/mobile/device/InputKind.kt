package systems.melnonia.mobile.device

/** Input kinds with their display labels. */
enum class InputKind(val label: String) {
    /**
     * Labels differ from enum names, e.g. DUAL_LOOP shows "Dual Loop".
     */
    PULSE("Pulse"), LOOP("Loop"), DUAL_LOOP("Dual Loop"), MODBUS("Modbus")
}
