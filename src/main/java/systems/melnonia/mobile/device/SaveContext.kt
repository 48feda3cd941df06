package systems.melnonia.mobile.device

import systems.melnonia.mobile.model.LoggerSetup

/**
 * Context passed to every [FieldSpec] write: the snapshot [setup], the in-progress [draft] and the
 * device [type]. Writers read the current value of any field via [value].
 */
class SaveContext(
    val setup: LoggerSetup,
    val draft: Map<String, String>,
    val type: DeviceType,
) {
    /** Current value: the in-progress draft, else the snapshot's formatted value. */
    fun value(key: String): String {
        // Keys unknown to SetupFields yield "", so double() gives 0 and on() gives false.
        val spec = SetupFields.byKey(key) ?: return ""
        // A draft entry wins even when it is empty.
        return draft[key] ?: spec.format(setup)
    }

    /** Convenience: the draft/live value parsed as a number (0 when blank or not a number). */
    fun double(key: String): Double = value(key).trim().toDoubleOrNull() ?: 0.0

    /** Convenience: the draft/live toggle state as a boolean. */
    fun on(key: String): Boolean = value(key) == "ON"
}
