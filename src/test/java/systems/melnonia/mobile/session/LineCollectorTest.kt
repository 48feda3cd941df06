package systems.melnonia.mobile.session

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import systems.melnonia.mobile.MobileApp
import systems.melnonia.mobile.protocol.LogEntry
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandInLogger
import systems.melnonia.mobile.stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class])
class LineCollectorTest {
    @Test
    fun splitsLinesLogsOnlyPlainTextAndHandsOnTheSecureLine() {
        val logger = StandIns.phoneUp(logger = StandInLogger(password = "pw"))
        val session = (RuntimeEnvironment.getApplication() as MobileApp).session
        val lines = LineCollector(session)
        // Trailing CR and LF are stripped, so lines compare by text alone.
        fun logged() = session.entries.value.map { it.text.trimEnd('\r', '\n') }
        runBlocking {
            lines.emit("one\rtwo\nthree\r\nfour\r")
            // "four" waits: its CR may be the first half of a CRLF.
            assertEquals(listOf("one", "two", "three"), logged())
            // A line split across emits is joined, so "fi" then "ve" logs as five.
            lines.emit("\nfi")
            lines.emit("ve\r\n")
            // An indexed packet reply is not logged as plain text.
            lines.emit("*00012>[OK]\r\n")
            // While incoming text is muted, lines are kept out of the log.
            session.muteIncoming = true
            lines.emit("loader text\r\n")
            session.muteIncoming = false
            lines.emit("six\n")
        }
        assertEquals(listOf("one", "two", "three", "four", "five", "six"), logged())
        assertTrue(session.entries.value.all { it.kind == LogEntry.Kind.RESPONSE })

        session.connect(logger.address)
        assertTrue(StandIns.idle(20_000) { session.passwordPrompt.value })
        session.providePassword("pw")
        // Being Ready, not busy and with firmware known means the connect sequence has finished.
        assertTrue(StandIns.idle(60_000) { session.state.value is SessionState.Ready && !session.busy.value && session.firmware.value != null })
        // The logger locked itself; the line comes while incoming text is muted.
        logger.authenticated = false
        session.muteIncoming = true
        runBlocking { lines.emit("[COMMAND MODE][SECURE]\r\n") }
        assertTrue(StandIns.idle(10_000) { logger.authenticated })
        // The secure line itself is not logged.
        assertTrue(logged().none { "SECURE" in it })
        session.disconnect()
    }
}
