package systems.melnonia.mobile.model

/**
 * A loop band's setup: the 4–20 mA range, the generator mode + delay, and
 * the HIGH/LOW alarm bands (current values in mA; 0 = off).
 */
data class LoopSetup(
    val low: Double = 4.0,
    val high: Double = 20.0,
    val units: String = "mA",
    /** HIGH alarm threshold (mA) + its hysteresis; 0 = off. */
    val highAlarmMa: Double = 0.0,
    val highHystMa: Double = 0.0,
    val lowAlarmMa: Double = 0.0,
    val lowHystMa: Double = 0.0,
    /** Generator mode. */
    val generatorMode: String = "OFF",
    /** Generator delay. */
    val generatorDelay: Double = 0.1,
) {
    /**
     * Only a positive threshold turns an alarm on, so a negative threshold reads as off, the same
     * as 0.
     */
    val highAlarmOn: Boolean get() = highAlarmMa > 0
    /**
     * Same rule for LOW, checked separately from HIGH.
     */
    val lowAlarmOn: Boolean get() = lowAlarmMa > 0

    /** Convert a mA reading to engineering units over this band's range. */
    fun toEngineering(ma: Double): Double = low + (ma - 4.0) * ((high - low) / 16.0)

    /** Inverse — the mA an engineering value maps to; 4 mA when the range is empty. */
    fun toMilliamps(value: Double): Double =
        if (high == low) 4.0 else 4.0 + 16.0 / (high - low) * (value - low)
}
