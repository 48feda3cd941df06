package systems.melnonia.mobile.model

import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.text.substringAfter

/**
 * Live I/O readings for the status card.
 *
 * Any field the device omitted is null.
 *
 * Pulse fields keep their parts (count + weight) rather than the pre-multiplied
 * total: `pulses × weight = value in engineering units`.
 */
data class IoStatus(
    val voltage: Double? = null,
    val pulse1Count: Long? = null,
    val pulse1Weight: Double? = null,
    val pulse1Units: String? = null,
    val pulse2Count: Long? = null,
    val pulse2Weight: Double? = null,
    val pulse2Units: String? = null,
    val pulseCount: Long? = null,
    val pulseWeight: Double? = null,
    val pulseUnits: String? = null,
    val loop: LoopStatus? = null,
    /** Loop pair — loop 1 and loop 2. */
    val loop1: LoopStatus? = null,
    val loop2: LoopStatus? = null,
    val input: String? = null,
    val output: String? = null,
) {
    companion object {
        /** Engineering reading for a pulse count: `count × weight`, number-plain. */
        fun pulseReading(count: Long?, weight: Double?): String? =
            if (count == null || weight == null) null
            else formatReading(count.toDouble() * weight, weight)

        /** Formats the value at the pulse weight's own resolution. The product
         *  is rounded to the weight's decimals first, which absorbs float noise
         *  (`50 × 0.1` → `5.0`). Whole-number weights drop the decimals. */
        fun formatReading(value: Double, weight: Double): String {
            // Decimal places come from the weight, not the value, so 0.05 always shows two places,
            // even when the product is whole.
            val decimals = weightDecimals(weight)
            val pow = 10.0.pow(decimals)
            // Rounding at that scale removes float noise: 3 × 0.1 gives 0.30000000000000004, times
            // 10 rounds to 3, back to 0.3. Ties round up, and a NaN value or weight makes
            // roundToLong throw.
            val rounded = (value * pow).roundToLong() / pow
            // With no decimals, toLong prints "12" rather than "12.0".
            return if (decimals == 0) rounded.toLong().toString()
            else "%.${decimals}f".format(Locale.US, rounded)
        }

        /** Decimals the weight carries (0.05 → 2, 0.25 → 2, 1.0 → 0,
         *  0.125 → 3). Parses the plain digit string: `Double.toString` goes
         *  scientific below 1e-3 (0.0001 → "1.0E-4"). */
        fun weightDecimals(weight: Double): Int =
            plain(weight).substringAfter('.', "").length

        /** Plain decimal digits (up to 10 places) with trailing zeros and a
         *  trailing point removed; unlike `Double.toString`, `%f` can't go
         *  scientific. */
        fun plain(d: Double): String =
            "%.10f".format(Locale.US, d).trimEnd('0').trimEnd('.').ifEmpty { "0" }
    }
}
