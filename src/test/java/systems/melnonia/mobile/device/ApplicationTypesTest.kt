/*
 * Checks the application-type tables. It covers how a numeric code becomes a label, which codes
 * each DeviceType offers, and how a DeviceType is found from its text code.
 */
package systems.melnonia.mobile.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApplicationTypesTest {

    @Test
    fun labelsPadTheCodeToThreeDigits() {
        // Codes below 100 gain leading zeros. Code 47 has no entry in names, so its label keeps
        // the padded code and falls back to Unknown.
        assertEquals("007 - Pulse Only", ApplicationTypes.label(7))
        assertEquals("042 - Cathodic Protection |2|", ApplicationTypes.label(42))
        assertEquals("047 - Unknown", ApplicationTypes.label(47))
    }

    @Test
    fun eachTypeOffersItsOwnCodesAndEveryOfferedCodeHasAName() {
        // Loops over every DeviceType entry. Adding an entry with no application codes, or
        // offering a code that is missing from names, fails here.
        for (type in DeviceType.entries) {
            val codes = ApplicationTypes.supportedFor(type)
            assertTrue("$type offers no application type", codes.isNotEmpty())
            assertTrue("$type offers an unnamed code", ApplicationTypes.names.keys.containsAll(codes))
        }
        assertEquals(ApplicationTypes.supportedFor(DeviceType.CDS545), ApplicationTypes.supportedFor(DeviceType.CDS551))
        assertTrue(42 in ApplicationTypes.supportedFor(DeviceType.CDS545))
        assertFalse(40 in ApplicationTypes.supportedFor(DeviceType.CDS545))
        assertTrue(40 in ApplicationTypes.supportedFor(DeviceType.CDS552))
        // For CDS555 the order matters as well as the content, because assertEquals compares the
        // two lists element by element.
        assertEquals(listOf(21, 29, 31), ApplicationTypes.supportedFor(DeviceType.CDS555))
    }

    @Test
    fun typeCodesAreFoundTrimmedInAnyCaseAndObsoleteCodesAreNot() {
        assertEquals(DeviceType.CDS545, DeviceType.fromCode(" cds545 "))
        assertNull(DeviceType.fromCode("CDS538"))
    }
}
