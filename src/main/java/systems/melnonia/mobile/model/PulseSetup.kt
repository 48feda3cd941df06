package systems.melnonia.mobile.model

/**
 * One pulse/counter input's configuration. `reading = count × weight`.
 */
data class PulseSetup(val count: Long = 0, val weight: Double = 1.0, val units: String = "") {
    /**
     * Recomputed on every read, so it always reflects the current count and weight.
     */
    val reading: Double get() = count * weight
}
