/*
 * Checks how DeviceInfo turns a Bluetooth name into a display name, a device code and a logger
 * guess.
 */
package systems.melnonia.mobile.bt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceInfoTest {

    private fun named(name: String) = DeviceInfo(name, "00:11:22:33:44:55", bonded = false)

    @Test
    fun displayNameFallsBackOnlyForBlankNames() {
        // A name of only whitespace counts as blank, so the fallback label appears.
        assertEquals("Unnamed device", named("  ").displayName)
        assertEquals("DVC0012345", named("DVC0012345").displayName)
    }

    @Test
    fun deviceCodeIsUpToTenCharsAfterTheDvcPrefixInAnyCase() {
        assertEquals("0012345", named("DVC0012345").deviceCode)
        // The prefix matches in lower case, and the code is cut to ten characters, dropping the
        // trailing "1".
        assertEquals("1234567890", named("dvc12345678901").deviceCode)
        // A bare prefix with nothing after it gives null, not an empty code.
        assertNull(named("DVC").deviceCode)
        assertNull(named("X DVC0012345").deviceCode)
    }

    @Test
    fun loggerNamesMatchTheMarkersWithOnlyDvcIgnoringCase() {
        assertTrue(DeviceInfo.looksLikeLogger("dvc01"))
        assertTrue(DeviceInfo.looksLikeLogger("Cumulus-2"))
        assertTrue(DeviceInfo.looksLikeLogger("x-RNBT-1"))
        assertTrue(DeviceInfo.looksLikeLogger("RN4678"))
        assertTrue(DeviceInfo.looksLikeLogger("My SPP"))
        // Only DVC ignores case, so lower-case "spp" fails.
        assertFalse(DeviceInfo.looksLikeLogger("my spp"))
        // DVC counts only at the start, while RNBT matches mid-name.
        assertFalse(DeviceInfo.looksLikeLogger("Phone DVC"))
        assertFalse(DeviceInfo.looksLikeLogger(null))
        assertFalse(DeviceInfo.looksLikeLogger(" "))
    }
}
