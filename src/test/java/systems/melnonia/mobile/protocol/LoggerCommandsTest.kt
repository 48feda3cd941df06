package systems.melnonia.mobile.protocol

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.melnonia.mobile.protocol.LogEntry.Kind.COMMAND
import systems.melnonia.mobile.protocol.LogEntry.Kind.ERROR
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome.Failed
import systems.melnonia.mobile.protocol.LoggerCommands.Status
import systems.melnonia.mobile.protocol.PacketResult.Fail.Reason
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandInLogger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class])
class LoggerCommandsTest {
    private val r by lazy { LinkRig(StandInLogger(password = "s3cret")) }

    @After fun tearDown() = r.close()

    @Test
    fun mapsRefusalsMasksPasswordsAndParsesReplies() {
        val c = r.commands
        r.logger.apply {
            set("PULSE2 COUNTER", "COUNT", "2000"); set("PULSE COUNTER", "COUNT", "3000")
            set("LOOP1 HIGH", "VALUE", "50"); set("LOOP2 UNITS", "UNITS", "bar"); set("SERVER PORT", "PORT", "4001")
        }
        r.run {
            // Before authentication the logger answers LOCKED, which becomes Failed carrying that
            // word. A wrong password gives WRONG PASSWORD the same way.
            assertEquals(Failed("LOCKED"), c.getSiteCode())
            assertEquals(Failed("WRONG PASSWORD"), c.accessBluetooth("guess"))
            assertTrue(c.accessBluetooth("s3cret").isOk)
            // A command the logger does not recognise fails with the link's UNRECOGNISED reason
            // message.
            assertEquals(Failed(Reason.UNRECOGNISED.message), c.direct("[NO SUCH COMMAND]"))

            val s = c.getStatus().valueOrNull()!!
            // signalPercent and clock vary between runs. They are copied from the result here and
            // checked on their own below.
            assertEquals(Status("0012345", "Factory", "2.10", "10.0.0.23", 4001, s.signalPercent, s.clock, "BATTERY",
                24, "MEL", 13, "internet"), s)
            assertTrue(s.signalPercent in 41..45)
            assertTrue(s.clock.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))

            val io = c.getIoStatus().valueOrNull()!!
            assertEquals(listOf(1000L, 2000L, 3000L), listOf(io.pulse1Count, io.pulse2Count, io.pulseCount))
            assertEquals(0.1, io.pulse1Weight!!, 0.0)
            assertEquals("m3", io.pulse2Units)
            // The unnamed loop and LOOP2 keep a high of 100, while LOOP1 was seeded with 50.
            assertEquals(listOf(100.0, 50.0, 100.0), listOf(io.loop!!.high, io.loop1!!.high, io.loop2!!.high))
            assertEquals(listOf("m", "m", "bar"), listOf(io.loop.units, io.loop1.units, io.loop2.units))
            assertEquals("OFF", io.output)
            assertTrue(io.voltage!! in 3.8..3.95)

            assertEquals(24 to 5000, c.getDatalogSize().valueOrNull())
            assertTrue(c.generateTestMeasurements().isOk)
            // Generating test measurements adds ten records, taking the datalog from 24 to 34 of
            // 5000.
            assertEquals(34 to 5000, c.getDatalogSize().valueOrNull())

            r.logger.set("APPLICATION CODE", "CODE", "x")
            // With the seeded value x, the reply is reported as unexpected, quoting both the
            // command and the reply.
            assertEquals(Failed("Unexpected reply to [GET APPLICATION CODE]: [CODE=x]"), c.getApplicationCode())
            assertTrue(c.setApnPassword("apn-pw").isOk)
            assertTrue(c.setBluetoothPassword("new-pw").isOk)
        }
        assertEquals("apn-pw", r.logger.setting("APN PASSWORD", "PASSWORD"))
        assertEquals("new-pw", r.logger.password)
        val log = r.log.map { it.kind to it.text }
        // No log line of any kind may contain any password used, whether it was accepted or
        // refused.
        assertFalse(log.toString(), log.any { (_, t) -> listOf("s3cret", "guess", "apn-pw", "new-pw").any { it in t } })
        for (masked in listOf("[ACCESS BLUETOOTH]", "[SET APN PASSWORD]", "[SET BLUETOOTH PASSWORD]"))
            // Each password-carrying command is logged with its value replaced by ****.
            assertTrue(log.toString(), COMMAND to "$masked[PASSWORD=****]" in log)
        // Each refusal is also logged as an ERROR entry with the same text.
        assertTrue(log.containsAll(listOf(ERROR to "LOCKED", ERROR to "WRONG PASSWORD", ERROR to Reason.UNRECOGNISED.message)))
    }
}
