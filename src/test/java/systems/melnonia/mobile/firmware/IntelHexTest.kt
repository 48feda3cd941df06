/*
 * Checks IntelHex: parse turns record text into a fixed-size byte image, and blockHex renders one
 * block of that image as hex. ParseError reports bad records together with their line number. The
 * tests pin the image bounds, what happens to records that fall outside them, and that block size
 * times block count covers the image exactly.
 */
package systems.melnonia.mobile.firmware

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IntelHexTest {

    /**
     * Returns the error message, and fails the test if parse does not throw ParseError.
     */
    private fun errorOf(text: String): String =
        assertThrows(IntelHex.ParseError::class.java) { IntelHex.parse(text) }.message!!

    @Test
    fun dataLandsAtItsAddressInAnFfFilledImageAndEofStopsParsing() {
        val image = IntelHex.parse(
            listOf(
                "; comment lines without a colon are skipped",
                ":020000040001F9",          // extended linear address: ignored, addresses stay 16-bit
                ":040010000a1b2c3d5e",      // lower-case hex is accepted
                ":02F7FF001122D5",          // runs past the image end: only 0x11 is kept
                ":00000001FF",
                ":01002000558A",            // after EOF: never read
            ).joinToString("\r\n")
        )
        // Bytes that no record writes stay 0xFF. Address 0x20 shows this, because its only record
        // comes after EOF.
        assertEquals(IntelHex.IMAGE_SIZE, image.size)
        assertEquals(0x0A.toByte(), image[0x10])
        assertEquals(0x3D.toByte(), image[0x13])
        assertEquals(0xFF.toByte(), image[0x20])
        // 0xF7FF is the last byte kept, since the record's second byte falls past the image end.
        assertEquals(0x11.toByte(), image[0xF7FF])
    }

    @Test
    fun badRecordsAreRefusedWithTheirLineNumber() {
        assertEquals("Checksum error on line 2", errorOf(":040010000A1B2C3D5E\n:040010000A1B2C3D5F"))
        assertEquals("Line 1 is too short", errorOf(":0000"))
        // The length byte says 4, but only one data byte comes before the checksum.
        assertEquals("Line 1 is shorter than its length byte", errorOf(":0400100001E2"))
        assertEquals("Bad hex on line 1", errorOf(":0G00100001020304E2"))
        // A record wholly outside the image is skipped, so nothing counts as data.
        assertEquals("No data records found", errorOf(":01F80000AA5D\n:00000001FF"))
    }

    @Test
    fun blockHexIsTheBlocksBytesAsUpperCaseHex() {
        val image = IntelHex.parse(":040010000a1b2c3d5e\n:02F7FF001122D5\n")
        val first = IntelHex.blockHex(image, 0)
        assertEquals(IntelHex.BLOCK_SIZE * 2, first.length)
        // Sixteen FF bytes cover 0x00 to 0x0F, then come the four bytes written at 0x10, then FF
        // at 0x14: 21 bytes, or 42 characters.
        assertEquals("FF".repeat(16) + "0A1B2C3D" + "FF", first.substring(0, 42))
        val last = IntelHex.blockHex(image, IntelHex.BLOCK_COUNT - 1)
        // The last block ends with the unwritten 0xFF at 0xF7FE followed by the kept 0x11 at
        // 0xF7FF.
        assertTrue(last.endsWith("FF11"))
        assertEquals(IntelHex.IMAGE_SIZE, IntelHex.BLOCK_COUNT * IntelHex.BLOCK_SIZE)
    }
}
