package systems.melnonia.mobile.model

/**
 * Loop status: current (mA), the loop's LOW/HIGH range, units and alarm
 * state. [reading] maps the mA onto the range.
 */
data class LoopStatus(
    val current: Double,
    val low: Double,
    val high: Double,
    val units: String,
    val alarm: String,
) {
    /**
     * 12 mA over 0–100 gives 0 + 8 × 6.25 = 50. Currents outside 4–20 extrapolate beyond low and
     * high.
     */
    val reading: Double get() = low + (current - 4.0) * ((high - low) / 16.0)
}
