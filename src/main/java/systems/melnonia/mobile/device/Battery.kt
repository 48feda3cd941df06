package systems.melnonia.mobile.device

/** battery volts -> percent, linear between the cutoff and full voltage of each type. */
object Battery {
    fun percent(type: DeviceType, volts: Double): Int {
        val (cutoff, full) = if (type == DeviceType.CDS543) 2.3 to 2.9 else 3.3 to 4.3
        if (volts > full) return 100
        // e.g. 3.8 V on a non-CDS543: (0.5 / 1.0) * 100 = 50; fractions truncate.
        val p = ((volts - cutoff) / (full - cutoff) * 100).toInt()
        return if (p < 0) 0 else p
    }
}
