/*
 * Checks the factory-default scripts that FactoryDefaults.scriptsFor returns for each DeviceType.
 * It covers how many scripts each type gets, how many steps each script has, and which step labels
 * appear and in what order. The labels helper reduces a script to its step labels, so every
 * assertion here compares label text, not the values a step writes.
 */
package systems.melnonia.mobile.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FactoryDefaultsTest {

    /**
     * script indexes the list returned by scriptsFor, and an index past its end throws. Only
     * CDS547 and CDS548 are read at index 1 here, since those are the types expected to have a
     * second script.
     */
    private fun labels(type: DeviceType, script: Int = 0) =
        FactoryDefaults.scriptsFor(type)[script].steps.map { it.label }

    @Test
    fun stratusGetsAMainsAndABatteryScriptAndEveryOtherFamilyOne() {
        assertEquals(listOf("Basic powered device", "Basic battery device"),
            FactoryDefaults.scriptsFor(DeviceType.CDS547).map { it.name })
        assertEquals(listOf("Restore factory default"), FactoryDefaults.scriptsFor(DeviceType.CDS545).map { it.name })
        // CDS548's two scripts have the same steps by label. Any difference in the values they
        // write is not compared here.
        assertEquals(labels(DeviceType.CDS548, 0), labels(DeviceType.CDS548, 1))
    }

    @Test
    fun stepCountsFollowFamilyAndInput() {
        val expected = mapOf(
            DeviceType.CDS543 to 32, DeviceType.CDS545 to 31, DeviceType.CDS546 to 37,
            DeviceType.CDS547 to 30, DeviceType.CDS548 to 36, DeviceType.CDS549 to 33,
            DeviceType.CDS551 to 32, DeviceType.CDS552 to 38, DeviceType.CDS553 to 33,
            DeviceType.CDS554 to 42, DeviceType.CDS555 to 41,
        )
        // associateWith builds a map over every entry. A new DeviceType without an expected count
        // makes the two maps differ and fails the test.
        assertEquals(expected, DeviceType.entries.associateWith { labels(it).size })
    }

    @Test
    fun nimbusSetsNbIotInsteadOfDnsAndStratusLoopsHaveNoAlarms() {
        val nimbus = labels(DeviceType.CDS546)
        assertTrue(nimbus.containsAll(listOf("NB-IoT bands", "NB-IoT scrambling", "Loop high alarm", "Pulse1 counter", "Pulse2 units")))
        assertFalse(nimbus.contains("Primary DNS") || nimbus.contains("SMS service centre"))
        val stratus = labels(DeviceType.CDS548)
        assertTrue(stratus.containsAll(listOf("Primary DNS", "Secondary DNS", "SMS service centre", "Loop units")))
        assertFalse(stratus.contains("Loop high alarm") || stratus.contains("NB-IoT bands"))
        val pulse = labels(DeviceType.CDS549)
        // subList(22, 24) takes the 23rd and 24th labels, which pins where the diagnostics step
        // and the first pulse counter sit in the CDS549 script.
        assertEquals(listOf("Modem diagnostics", "Pulse1 counter"), pulse.subList(22, 24))
        assertEquals(listOf("Configuration data", "ECO timeout", "ECO holdoff", "Roaming"), pulse.takeLast(4))
    }

    @Test
    fun dualLoopRunsBothGeneratorsTheUnsuffixedPulseAndBothAlarmedLoopsInOrder() {
        // The whole ordered list is compared, so inserting, removing or reordering any CDS554 step
        // breaks this test. It holds 42 labels, matching the count expected for CDS554 above.
        assertEquals(
            listOf(
                "Vendor code", "Site code", "Description", "Application code", "Latitude", "Longitude",
                "APN name", "APN username", "APN password", "Server name", "Server port", "PIN code",
                "Primary DNS", "Secondary DNS", "SMS service centre",
                "Wakeup period", "Datalog period", "Maximum startup", "Comms timeout", "Heartbeat time",
                "Power threshold", "Power mode",
                "Generator1 delay", "Generator1 mode", "Generator2 delay", "Generator2 mode",
                "Pulse counter", "Pulse weight", "Pulse units",
                "Loop1 low", "Loop1 high", "Loop1 units", "Loop1 high alarm", "Loop1 low alarm",
                "Loop2 low", "Loop2 high", "Loop2 units", "Loop2 high alarm", "Loop2 low alarm",
                "Modem diagnostics", "Configuration data", "Roaming",
            ),
            labels(DeviceType.CDS554),
        )
    }
}
