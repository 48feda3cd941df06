/*
 * Checks that Battery.percent scales linearly from each type's cutoff voltage to its full voltage,
 * clamped at 0 and 100.
 */
package systems.melnonia.mobile.device

import org.junit.Assert.assertEquals
import org.junit.Test

class BatteryTest {

    @Test
    fun percentIsLinearBetweenEachTypesCutoffAndFullVoltage() {
        // CDS543: 2.3 V to 2.9 V.
        assertEquals(50, Battery.percent(DeviceType.CDS543, 2.6))
        assertEquals(100, Battery.percent(DeviceType.CDS543, 3.8))
        // Every other type: 3.3 V to 4.3 V.
        assertEquals(50, Battery.percent(DeviceType.CDS545, 3.8))
        assertEquals(0, Battery.percent(DeviceType.CDS545, 2.6))
        assertEquals(100, Battery.percent(DeviceType.CDS554, 4.3))
    }
}
