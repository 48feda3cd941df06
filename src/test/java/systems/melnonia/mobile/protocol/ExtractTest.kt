/*
 * Pins how Extract finds a bracketed KEY=value tag in a reply and returns it as text, Int, Double
 * or Boolean, using one sample I/O reply with nested tags.
 */
package systems.melnonia.mobile.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtractTest {

    private val io = "[VOLTAGE=3.91][PULSE1=[COUNT=12][WEIGHT=0.5]][PULSE=[COUNT=7]][SIGNAL=45%]"

    @Test
    fun nestedTagsKeepTheirBracketsAndKeysMatchWholeNamesIgnoringCase() {
        // A nested value runs to its matching close bracket, so the inner tags come back whole.
        assertEquals("[COUNT=12][WEIGHT=0.5]", Extract.data(io, "PULSE1"))
        // "[PULSE=" is not a prefix of "[PULSE1=", so the later tag is found.
        assertEquals("[COUNT=7]", Extract.data(io, "pulse"))
        // Only the first occurrence counts.
        assertEquals(12, Extract.int(io, "COUNT"))
        // Extraction composes: the PULSE1 value is itself searched for WEIGHT.
        assertEquals(0.5, Extract.double(Extract.data(io, "PULSE1")!!, "WEIGHT")!!, 0.0)
    }

    @Test
    fun missingKeyIsNullAndAnUnterminatedValueRunsToTheEnd() {
        assertNull(Extract.data(io, "LOOP"))
        assertNull(Extract.int(io, "LOOP"))
        // With no closing bracket, the value is everything after the equals sign. An empty value
        // is an empty string, not null.
        assertEquals("abc", Extract.data("[A=abc", "A"))
        assertEquals("", Extract.data("[A=]", "A"))
    }

    @Test
    fun numbersAreTrimmedAndAPercentSignIsDropped() {
        assertEquals(45.0, Extract.double(io, "SIGNAL")!!, 0.0)
        assertEquals(12, Extract.int("[N= 12 ]", "N"))
        // Int does not truncate, so 12.5 gives null.
        assertNull(Extract.int("[N=12.5]", "N"))
        assertNull(Extract.double("[N=abc]", "N"))
    }

    @Test
    fun boolReadsTheOnOffWordsInAnyCaseAndNothingElse() {
        assertTrue(Extract.bool("[S=on]", "S")!!)
        assertTrue(Extract.bool("[S= Yes ]", "S")!!)
        assertFalse(Extract.bool("[S=0]", "S")!!)
        assertNull(Extract.bool("[S=maybe]", "S"))
        // A missing key gives null, not false.
        assertNull(Extract.bool("[T=ON]", "S"))
    }
}
