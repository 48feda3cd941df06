package systems.melnonia.mobile.protocol.sensors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.melnonia.mobile.device.DeviceType

/**
 * The M-Bus decoders and the per-type test list. The Modbus, Namur and SCR decoders live inside
 * the tests' run lambdas, which need a LoggerCommands (and so a Bluetooth link).
 */
class SensorDecodersTest {

    private val eco = "681B1B6808FE7278563412E61D01072A0000000C78214365870C13452301000016"
    private val sonico = "6844446808FE7278563412E61D15072A000000041339300000043BE8030000046D0000000004933B39" +
        "30000004933C0000000002656608025AC40902FD17000002FD74E80301FD050016"

    @Test
    fun ecoFrameGivesTheLittleEndianHeaderAndTheVolumeRecord() {
        val f = MBus.ecoEncoder(" $eco\r\n")!!
        assertEquals("12345678", f.serial)
        assertEquals("1DE6", f.manufacturer)
        assertEquals(1, f.version)
        assertEquals("Water", MBus.medium(f.medium))
        assertEquals(42, f.access)
        assertEquals("87654321", f.fabrication)
        // 0C 13: eight BCD digits 00012345 at 10^(3-6) m3 per count.
        assertEquals(12.345, f.volume, 1e-9)
        assertEquals(0.001, f.factor, 0.0)
        assertEquals("m3", f.units)
    }

    @Test
    fun framesWithoutTheRepeatedStartTheStopByteOrCi72AreRefused() {
        assertNull(MBus.ecoEncoder(eco.dropLast(2)))
        assertNull(MBus.ecoEncoder(eco.replaceRange(6, 8, "00")))
        assertNull(MBus.ecoEncoder(eco.replaceRange(12, 14, "78")))
        assertNull(MBus.ecoEncoder("6816"))
    }

    @Test
    fun sonicoFrameGivesTotalsFlowTemperaturesAndDecimalVersion() {
        val f = MBus.sonico(sonico)!!
        // "15" read as decimal text, not 0x15.
        assertEquals(15, f.version)
        assertEquals(12.345, f.cumulative, 0.0)
        assertEquals("m3", f.cumulativeUnits)
        assertEquals(1.0, f.flow, 0.0)
        assertEquals("m3/h", f.flowUnits)
        assertNull(f.clock)
        // The clock record's four bytes come minute first: 45 min, 13 h, the 15th, June 2021.
        assertEquals("15/06/2021 13:45:00", MBus.sonico(sonico.replace("046D00000000", "046D2D2DAF26"))!!.clock)
        assertEquals(12.345, f.forward, 0.0)
        assertEquals(0.0, f.reverse, 0.0)
        // Two-byte temperatures are hundredths.
        assertEquals(21.5, f.ambientTemperature, 0.0)
        assertEquals(25.0, f.mediumTemperature, 0.0)
        assertEquals(1000, f.batteryLife)
        assertEquals(5, f.meterData)
    }

    @Test
    fun dateReadsMonthDayHourMinuteWithYearAndCenturyBits() {
        // month 0x26 (year high 2, June), day 0xAF (year low 5, 15th), hour 0x2D (century 1, 13h), minute 45.
        assertEquals("15/06/2021 13:45:00", MBus.date("26AF2D2D"))
        assertNull(MBus.date("00000000"))
        assertNull(MBus.date("26AF"))
    }

    @Test
    fun testsAreOfferedByTheirTypeSets() {
        val modbusAll = listOf("aquamaster", "watermaster", "bgt", "ifc050", "ifc070")
        assertEquals(modbusAll, SensorTests.forType(DeviceType.CDS547).map { it.id })
        assertEquals(19, SensorTests.forType(DeviceType.CDS545).size)
        assertEquals(SensorTests.forType(DeviceType.CDS545).map { it.id }, SensorTests.forType(DeviceType.CDS551).map { it.id })
        assertEquals(listOf("eco", "sonico"), SensorTests.forType(DeviceType.CDS553).map { it.id })
        assertTrue(SensorTests.forType(DeviceType.CDS546).isEmpty())
    }
}
