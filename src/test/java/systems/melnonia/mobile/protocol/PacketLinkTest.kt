package systems.melnonia.mobile.protocol

import android.bluetooth.BluetoothAdapter
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.melnonia.mobile.bt.SppTransport
import systems.melnonia.mobile.protocol.PacketResult.Fail
import systems.melnonia.mobile.protocol.PacketResult.Fail.Reason
import systems.melnonia.mobile.protocol.PacketResult.Reply
import systems.melnonia.mobile.stubs.ShadowLoggerDevice
import systems.melnonia.mobile.stubs.StandInLogger
import systems.melnonia.mobile.stubs.StandIns

/**
 * The app's link to a stand-in logger, joined as LoggerSession joins it. After [mute] the logger
 * answers no packets (streaming mode) and the test plays its side with [reply].
 */
internal class LinkRig(val logger: StandInLogger = StandInLogger()) : Closeable {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. close cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Copy-on-write, so the loggers can append from IO threads while a test reads the list.
     */
    val log = CopyOnWriteArrayList<LogEntry>()
    val transport = SppTransport(scope)
    val link = PacketLink(transport, scope) { log += it }
    val commands = LoggerCommands(link) { log += it }

    init {
        StandIns.phoneUp(logger = logger)
        run { transport.open(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(logger.address)) }
    }

    /**
     * Switches the logger into streaming mode with a raw write, then waits up to 5 s for a line.
     * It fails unless that line says STREAMING.
     */
    fun mute() = check("STREAMING" in run { link.raw { write("[TOGGLE MODE]\r\n"); readUntil(5000) { '\n' in it } } })

    /** Text arriving from the logger, one chunk per argument. */
    @Suppress("UNCHECKED_CAST")
    fun reply(vararg chunks: String) = chunks.forEach { check((transport.incoming as MutableSharedFlow<String>).tryEmit(it)) }

    /**
     * Blocks the test thread until the suspend block finishes on IO.
     */
    fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)

    override fun close() { transport.close(); scope.cancel() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class])
class PacketLinkTest {
    /**
     * Each test builds its own rig, and tearDown closes it.
     */
    private lateinit var r: LinkRig

    @After fun tearDown() = r.close()

    @Test
    fun framesPacketsAndMapsRefusalsAndALostLink() {
        r = LinkRig()
        r.run {
            // Leading spaces are trimmed before sending. The reply holds the logger's text without
            // the packet index.
            assertEquals(Reply("[CODE=Factory]"), r.link.send("  [GET SITE CODE]"))
            assertEquals(Fail(Reason.UNRECOGNISED), r.link.send("[NO SUCH COMMAND]"))
            r.logger.dropLink()
            // Waits until the transport reports the drop, so the next send sees a closed link.
            withTimeout(5000) { r.transport.connected.first { !it } }
            assertEquals(Fail(Reason.NOT_CONNECTED), r.link.send("[PING]"))
        }
        // The [PING] after the drop never reached the logger.
        assertEquals(listOf("[GET SITE CODE]", "[NO SUCH COMMAND]"), r.logger.heard)
    }

    @Test
    fun checksTheIndexRetriesOnceWithItAndWrapsAfter99999() {
        r = LinkRig()
        r.mute()
        r.run {
            // *00001> answered as *00002>; then *00002> answered in three pieces.
            assertEquals(Fail(Reason.INDEX_MISMATCH), answered("*00002>[OK]\r\n"))
            // The reply may arrive split anywhere, even inside the index. The pieces are joined
            // before matching.
            assertEquals(Reply("[OK]"), answered("*000", "02>[O", "K]\r\n"))

            // *00003>: the first write goes unanswered, the logger wakes for the second.
            var t0 = System.currentTimeMillis()
            // The logger wakes partway through the first 1000 ms attempt but leaves it unanswered,
            // so only the retry succeeds and the send lasts at least one timeout.
            launch { delay(400); r.logger.streaming = false }
            assertEquals(Reply("[OK]"), r.link.send("[PING]", timeoutMs = 1000))
            assertTrue(System.currentTimeMillis() - t0 >= 1000)
            assertEquals(listOf("[TOGGLE MODE]", "[PING]"), r.logger.heard)
            r.logger.streaming = true

            t0 = System.currentTimeMillis()
            assertEquals(Fail(Reason.TIMEOUT), r.link.send("[PING]", timeoutMs = 300))
            // With no answer at all, the 300 ms timeout is waited once per attempt, twice in
            // total, before TIMEOUT.
            assertTrue(System.currentTimeMillis() - t0 >= 600)

            // The retry took no index of its own: this is *00005>.
            assertEquals(Reply("[A]"), answered("*00005>[A]\r\n"))
            // Reflection sets the link's nextIndex to 99999 to test the wrap.
            PacketLink::class.java.getDeclaredField("nextIndex").apply { isAccessible = true }.setLong(r.link, 99999)
            assertEquals(Reply("[B]"), answered("*99999>[B]\r\n"))
            // After 99999 the index wraps to 00001, not 00000.
            assertEquals(Reply("[C]"), answered("*00001>[C]\r\n"))
        }
    }

    /** Sends a packet; the logger's [chunks] arrive shortly after. */
    private suspend fun answered(vararg chunks: String) = coroutineScope {
        // The 200 ms delay lets send write its packet and start waiting before the chunks arrive.
        launch { delay(200); r.reply(*chunks) }
        // 3 s is far longer than the 200 ms delay, so a timely reply leaves no retry.
        r.link.send("[PING]", timeoutMs = 3000)
    }
}
