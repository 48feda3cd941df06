package systems.melnonia.mobile.protocol

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.melnonia.mobile.device.DeviceType
import systems.melnonia.mobile.protocol.LogEntry.Kind.COMMAND
import systems.melnonia.mobile.protocol.LogEntry.Kind.RESPONSE
import systems.melnonia.mobile.stubs.ShadowLoggerDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class])
class BracketCommandsTest {
    /**
     * Lazy, so the rig and its Bluetooth link are built on first use inside a test. Because
     * tearDown reads r, a rig exists there even if the test never used it.
     */
    private val r by lazy { LinkRig() }

    @After fun tearDown() = r.close()

    @Test
    fun typedLinesReachTheirMemberInTheWireForm() {
        val typed = listOf(
            "[get pulse1 counter]",
            "[SET LOOP2 HIGH ALARM][ALARM=18][HYSTERESIS=17]",
            "[SET PULSE COUNTER][COUNT=12.9]",
            "[GET GENERATOR2 DELAY]",
            "[SET SITE CODE][CODE= Dam 3 ]",
            "[GET NAMUR PUSH]",
            "[GET SONICO PUSH]", // reads the ECO push, which is no Sonico frame
            // unknown: no number 3, a space before the number, no brackets
            "[GET PULSE3 WEIGHT]", "[GET LOOP 1 LOW]", "get status",
        )
        // Each line goes through the member for CDS545, and every log entry it produces is
        // appended to the rig's log.
        r.run { for (line in typed) BracketCommands.run(r.commands, DeviceType.CDS545, line) { r.log += it } }

        // Along the way, the count 12.9 is sent as 12, the code loses its surrounding spaces, and
        // SONICO becomes the ECO push.
        assertEquals(listOf("[GET PULSE1 COUNTER]", "[SET LOOP2 HIGH ALARM][ALARM=18][HYSTERESIS=17]",
            "[SET PULSE COUNTER][COUNT=12]", "[GET GENERATOR2 DELAY]", "[SET SITE CODE][CODE=Dam 3]",
            "[GET NAMUR PUSH]", "[GET ECO PUSH]"), r.logger.heard)
        assertEquals("17", r.logger.setting("LOOP2 HIGH ALARM", "HYSTERESIS"))
        val log = r.log.map { it.kind to it.text }
        // Some response must begin with the register, multiplier, reading, units, status and
        // manufacturer fields, matched as a prefix.
        assertTrue(log.toString(), log.any { (k, t) ->
            k == RESPONSE && t.startsWith("[REGISTER=12345][MULTIPLIER=0.001][READING=12.345 m3][UNITS=m3][STATUS=0][MANUFACTURER=GWF]")
        })
        // [GET SONICO PUSH], then the member's command and reply, then the test's result
        assertEquals(RESPONSE to "[ERROR]", log.dropWhile { it.second != "[GET SONICO PUSH]" }[3])
        for (line in typed.takeLast(3))
            // For each rejected line, its command entry is followed directly by [UNKNOWN COMMAND].
            assertEquals(listOf(COMMAND to line, RESPONSE to "[UNKNOWN COMMAND]"), log.dropWhile { it.second != line }.take(2))
    }
}
