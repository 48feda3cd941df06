/*
 * Checks the pure value helpers of the model, with no device or link involved. IoStatus turns
 * pulse counts and weights into display text at the weight's resolution. LoopStatus and LoopSetup
 * map between 4-20 mA and an engineering range, and PowerMode parses a wire word. Each test calls
 * the helpers directly and compares exact strings or numbers.
 */
package systems.melnonia.mobile.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTest {

    @Test
    fun weightDecimalsComeFromThePlainDigitsOfTheWeight() {
        // The decimal count comes from the plain text of the weight. So 0.05 gives two places, and
        // 1.0 gives none rather than counting the ".0".
        assertEquals(2, IoStatus.weightDecimals(0.05))
        assertEquals(3, IoStatus.weightDecimals(0.125))
        assertEquals(0, IoStatus.weightDecimals(1.0))
        // Double.toString gives "1.0E-4" here.
        assertEquals(4, IoStatus.weightDecimals(0.0001))
        assertEquals("10", IoStatus.plain(10.0))
        assertEquals("0.0001", IoStatus.plain(0.0001))
        assertEquals("-2.5", IoStatus.plain(-2.5))
    }

    @Test
    fun readingsShowAtTheWeightsResolutionWithoutFloatNoise() {
        // As a double, 3 * 0.1 is 0.30000000000000004. Formatting at the weight's one decimal
        // hides that noise.
        assertEquals("0.3", IoStatus.formatReading(3 * 0.1, 0.1))
        // Trailing zeros are kept up to the weight's resolution: a weight of 0.05 has two
        // decimals, so 2.0 shows as 2.00.
        assertEquals("2.00", IoStatus.formatReading(2.0, 0.05))
        assertEquals("12", IoStatus.formatReading(12.0, 1.0))
        // Rounded to the weight's decimals, ties up.
        assertEquals("0.3", IoStatus.formatReading(0.25, 0.1))
    }

    @Test
    fun pulseReadingIsCountTimesWeightOrNullWhenAPartIsMissing() {
        // 50 counts times 0.1 is 5, shown with the weight's single decimal as 5.0.
        assertEquals("5.0", IoStatus.pulseReading(50, 0.1))
        assertEquals("1.234", IoStatus.pulseReading(1234, 0.001))
        assertNull(IoStatus.pulseReading(null, 0.1))
        assertNull(IoStatus.pulseReading(50, null))
    }

    @Test
    fun loopStatusReadingMapsFourToTwentyMilliampsOntoTheRange() {
        // 12 mA is halfway along the 16 mA span from 4 to 20, so the reading is the middle of
        // 0..100.
        assertEquals(50.0, LoopStatus(12.0, 0.0, 100.0, "%", "").reading, 1e-9)
        assertEquals(9.5, LoopStatus(20.0, -9.5, 9.5, "V", "").reading, 1e-9)
        // Outside 4-20 mA it extrapolates.
        assertEquals(-12.5, LoopStatus(2.0, 0.0, 100.0, "%", "").reading, 1e-9)
    }

    @Test
    fun loopSetupConvertsBothWaysAndOnlyPositiveThresholdsAreAlarms() {
        val range = LoopSetup(low = 0.0, high = 100.0)
        // 18 mA is 14/16 of the span above 4 mA, giving 87.5 on 0..100. Going the other way, 50
        // maps back to 12 mA.
        assertEquals(87.5, range.toEngineering(18.0), 1e-9)
        assertEquals(12.0, range.toMilliamps(50.0), 1e-9)
        assertEquals(7.3, range.toMilliamps(range.toEngineering(7.3)), 1e-9)
        // -0.85 V on a -9.5..9.5 V converter.
        assertEquals(11.28421, LoopSetup(low = -9.5, high = 9.5).toMilliamps(-0.85), 1e-5)
        // A zero-width range, where low equals high, maps any value to exactly 4 mA.
        assertEquals(4.0, LoopSetup(low = 5.0, high = 5.0).toMilliamps(9.0), 0.0)
        // A threshold counts as an alarm only when above zero: -1 and 0 are off, and 0.5 is on.
        assertFalse(LoopSetup(highAlarmMa = -1.0).highAlarmOn)
        assertTrue(LoopSetup(lowAlarmMa = 0.5).lowAlarmOn)
        assertFalse(LoopSetup(lowAlarmMa = 0.0).lowAlarmOn)
    }

    @Test
    fun powerModeFromWireIgnoresCaseAndSpaceAndDefaultsToBattery() {
        // Surrounding spaces and case are ignored. An unknown word, or null, falls back to
        // BATTERY.
        assertEquals(PowerMode.MAINS, PowerMode.fromWire(" mains "))
        assertEquals(PowerMode.DUAL, PowerMode.fromWire("Dual"))
        assertEquals(PowerMode.BATTERY, PowerMode.fromWire("SOLAR"))
        assertEquals(PowerMode.BATTERY, PowerMode.fromWire(null))
    }
}
