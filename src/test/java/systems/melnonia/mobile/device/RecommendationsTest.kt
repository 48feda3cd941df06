/*
 * Checks Recommendations.forApplication, which takes a device type, an application code and the
 * current LoggerSetup. It returns null when there is nothing to suggest; otherwise it returns a
 * Recommendation with a question, a notice and a list of labelled writes. The applied helper folds
 * those writes over a setup so the tests can read the values they would leave. The tests cover
 * which types and codes get a recommendation and how the writes depend on what is already set.
 */
package systems.melnonia.mobile.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.model.LoopSetup

class RecommendationsTest {

    private fun setup(mode: String = "OFF", delay: Double = 0.1, period: Int = 5) =
        LoggerSetup(datalogPeriod = period, loop = LoopSetup(generatorMode = mode, generatorDelay = delay))

    /**
     * Writes are applied left to right, each one receiving the setup the previous one returned. If
     * two writes touch the same field, the later one wins.
     */
    private fun Recommendations.Recommendation.applied(s: LoggerSetup) = writes.fold(s) { acc, w -> w.apply(acc) }

    @Test
    fun onlyCds545551And546552GetRecommendationsAndOnlyForTheirCodes() {
        assertNull(Recommendations.forApplication(DeviceType.CDS543, 42, setup()))
        assertNull(Recommendations.forApplication(DeviceType.CDS547, 41, setup()))
        // 546/552 only get 40 and 42; 545/551 never get 40.
        assertNull(Recommendations.forApplication(DeviceType.CDS546, 41, setup()))
        assertNull(Recommendations.forApplication(DeviceType.CDS545, 40, setup()))
        assertNull(Recommendations.forApplication(DeviceType.CDS551, 12, setup()))
    }

    @Test
    fun code40SetsAOneMinuteDatalogPeriodUnlessAlreadySet() {
        val r = Recommendations.forApplication(DeviceType.CDS552, 40, setup(period = 5))!!
        assertEquals(listOf("Datalog period"), r.writes.map { it.label })
        assertEquals(1, r.applied(setup(period = 5)).datalogPeriod)
        // A period that is already 1 leaves nothing to write, so forApplication returns null
        // rather than an empty recommendation.
        assertNull(Recommendations.forApplication(DeviceType.CDS552, 40, setup(period = 1)))
    }

    @Test
    fun code42SetsTheConverterRangeAndAlarmsWhateverIsSet() {
        val r = Recommendations.forApplication(DeviceType.CDS546, 42, setup(mode = "LOOP", delay = 0.3))!!
        assertNotNull(r.notice)
        assertEquals(7, r.writes.size)
        val loop = r.applied(setup()).loop
        // With the range −9.5..9.5 V over 4..20 mA, −0.85 V is 4 + 16 × 8.65 / 19 = 11.28421 mA
        // and −1.2 V is 4 + 16 × 8.3 / 19 = 10.98947 mA. The writes are applied to setup() (OFF,
        // 0.1 s), yet the result keeps LOOP and 0.3. So the seven writes carry the generator
        // values of the setup given to forApplication.
        assertEquals(LoopSetup(low = -9.5, high = 9.5, units = "V", generatorMode = "LOOP", generatorDelay = 0.3,
            highAlarmMa = 11.28421, highHystMa = 11.28421, lowAlarmMa = 10.98947, lowHystMa = 10.98947), loop)
        // The stored mA are those of the -0.85 V and -1.2 V the question names.
        assertEquals(-0.85, loop.toEngineering(loop.highAlarmMa), 1e-4)
        assertEquals(-1.2, loop.toEngineering(loop.lowAlarmMa), 1e-4)
    }

    @Test
    fun generatorCodesAskForModbusPowerWithTheirDelay() {
        // 41 always shows its notice; with Modbus at 2 s there is nothing to apply.
        val done = Recommendations.forApplication(DeviceType.CDS545, 41, setup("MODBUS", 2.0))!!
        // Code 41 returns a Recommendation even when nothing needs changing: its question is empty
        // and it has no writes.
        assertEquals("" to 0, done.question to done.writes.size)
        val r41 = Recommendations.forApplication(DeviceType.CDS545, 41, setup("LOOP", 2.0))!!
        // Only generatorMode changes. The 2 s delay is left as it was, so the result differs from
        // the input in its mode alone.
        assertEquals(LoopSetup(generatorMode = "MODBUS", generatorDelay = 2.0), r41.applied(setup("LOOP", 2.0)).loop)
        // 44-46 accept any delay from 0.5 s; 37 wants exactly 0.5 s.
        assertNull(Recommendations.forApplication(DeviceType.CDS551, 45, setup("MODBUS", 0.7)))
        // A 0.3 s delay is below 0.5, so the write sets the delay to exactly 0.5. The 0.0
        // tolerance demands that exact value.
        assertEquals(0.5, Recommendations.forApplication(DeviceType.CDS551, 46, setup("MODBUS", 0.3))!!
            .applied(setup()).loop.generatorDelay, 0.0)
        assertNotNull(Recommendations.forApplication(DeviceType.CDS551, 37, setup("MODBUS", 0.7)))
        assertNull(Recommendations.forApplication(DeviceType.CDS551, 37, setup("MODBUS", 0.5)))
    }

    @Test
    fun code36CombinesTheGeneratorAndDatalogChangesItNeeds() {
        val both = Recommendations.forApplication(DeviceType.CDS545, 36, setup("OFF", 0.1, 5))!!
        assertTrue(both.question.contains(
            "generator to Modbus power with a 7 second delay and the datalog period to 60 minutes"))
        val s = both.applied(setup())
        assertEquals(Triple("MODBUS", 7.0, 60), Triple(s.loop.generatorMode, s.loop.generatorDelay, s.datalogPeriod))
        // Modbus with a 9 s delay is accepted as it stands for code 36. Only the period, 15 rather
        // than 60, is written.
        val periodOnly = Recommendations.forApplication(DeviceType.CDS545, 36, setup("MODBUS", 9.0, 15))!!
        assertEquals(listOf("Datalog period"), periodOnly.writes.map { it.label })
        assertNull(Recommendations.forApplication(DeviceType.CDS545, 36, setup("MODBUS", 7.0, 60)))
    }
}
