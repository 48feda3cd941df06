/*
 * Pins the Modbus helpers that decode hex reply text. These cover character positions within a
 * frame, float and integer byte orders, parsing a packet into bytes, and the signed
 * whole-plus-billionths total.
 */
package systems.melnonia.mobile.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ModbusTest {

    @Test
    fun framePositionsCountFromNineCharsBeforeTheReply() {
        val f = Modbus.Frame("0104183F800000")
        // Spec position 9 is the first char, so 15 is the data after address, function and count.
        assertEquals("01", f.mid(9, 2))
        assertEquals("3F800000", f.mid(15, 8))
        // data(1, 4) reads the same characters as mid(15, 4).
        assertEquals(f.mid(15, 4), f.data(1, 4))
        // A position before 9 throws, and so does running past the end. 15 + 8 fits the 14
        // characters, but 17 + 8 does not.
        assertThrows(IllegalArgumentException::class.java) { f.mid(8, 2) }
        assertThrows(IllegalArgumentException::class.java) { f.mid(17, 8) }
    }

    @Test
    fun floatByteOrders() {
        // 12.5f = 0x41480000
        assertEquals(12.5, Modbus.float("41480000"), 0.0)
        // customFloat swaps the bytes within each word (4841 to 4148). reverseFloat swaps the two
        // words (0000 4148 to 4148 0000).
        assertEquals(12.5, Modbus.customFloat("48410000"), 0.0)
        assertEquals(12.5, Modbus.reverseFloat("00004148"), 0.0)
        // Reading starts at index 1, skipping the leading 0xFF. Words 0000 and 4148 then swap to
        // 0x41480000.
        assertEquals(12.5, Modbus.wordSwappedFloat(intArrayOf(0xFF, 0x00, 0x00, 0x41, 0x48), 1), 0.0)
        assertEquals(-2.0, Modbus.double("C000000000000000"), 0.0)
    }

    @Test
    fun integersAreTwosComplement() {
        assertEquals(-1, Modbus.int32("FFFFFFFF"))
        // 0xFF9C is 65436 unsigned, and as a signed 16-bit value it is 65436 - 65536 = -100.
        assertEquals(-100, Modbus.int16("FF9C"))
        assertEquals(65436, Modbus.uint16("FF9C"))
        // Words swapped, bytes within each word big-endian: 0x3039 = 12345.
        assertEquals(12345, Modbus.wordSwappedInt32(intArrayOf(0x30, 0x39, 0x00, 0x00), 0))
        // Words FFFE and FFFF swap to 0xFFFFFFFE, which is -2.
        assertEquals(-2, Modbus.wordSwappedInt32(intArrayOf(0xFF, 0xFE, 0xFF, 0xFF), 0))
    }

    @Test
    fun packetTrimsAndDropsAnOddTrailingChar() {
        // Whitespace and line ends are trimmed before pairs of hex digits become bytes.
        assertArrayEquals(intArrayOf(0x0A, 0xFF), Modbus.packet(" 0AFF\r\n"))
        assertArrayEquals(intArrayOf(0x0A, 0xFF), Modbus.packet("0AFF1"))
    }

    @Test
    fun totalTypeAddsBillionthsSigned() {
        // The whole part 0x0000000A is 10, and the billionths 0x1DCD6500 are 500000000, so the
        // total is 10.5.
        assertEquals(10.5, Modbus.totalType("0000000A1DCD6500"), 1e-12)
        // -1 whole and -500000000 billionths.
        assertEquals(-1.5, Modbus.totalType("FFFFFFFFE2329B00"), 1e-12)
    }
}
