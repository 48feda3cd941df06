package systems.melnonia.mobile.protocol

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import systems.melnonia.mobile.bt.SppTransport

/**
 * Sends indexed protocol packets over the Bluetooth [transport] and checks that each
 * reply echoes the index of the packet it answers.
 *
 * Packets are sent one at a time: the link is held until the reply arrives or the
 * wait times out. Each packet carries a five-digit index that counts up from `00001`
 * and wraps back to `00001` after `99999`.
 *
 * [log] receives the lines written through [sendRaw].
 */
class PacketLink(
    private val transport: SppTransport,
    scope: CoroutineScope,
    private val log: (LogEntry) -> Unit,
) {

    /** Every chunk the controller has sent, in order, waiting to be read. */
    private val chunks = Channel<String>(Channel.UNLIMITED)
    private val mutex = Mutex()

    /**
     * The index for the packet we are about to send, written as five zero-padded
     * digits. It counts up from 1 and wraps back to 1 after 99999.
     */
    private var nextIndex = 1L

    init {
        scope.launch { transport.incoming.collect { chunks.send(it) } }
    }

    /**
     * Send a packet and wait for the controller's reply.
     *
     * The reply is complete once a `\r` has arrived, and is accepted only if it echoes
     * the packet's index. A packet that goes unanswered within [timeoutMs] is written
     * once more with the same index after a short pause.
     */
    suspend fun send(command: String, timeoutMs: Long = COMMAND_TIMEOUT_MS, logAs: String? = null): PacketResult = mutex.withLock {
        if (!transport.connected.value) {
            return PacketResult.Fail(PacketResult.Fail.Reason.NOT_CONNECTED)
        }

        val index = nextIndex.toString().padStart(5, '0')
        val body = command.trimStart()
        nextIndex = if (nextIndex >= 99999) 1 else nextIndex + 1
        val packet = "*$index>$body\r\n"

        repeat(2) { attempt ->
            drain()
            try {
                transport.write(packet)
            } catch (e: IOException) {
                return PacketResult.Fail(PacketResult.Fail.Reason.IO)
            }

            val buffer = StringBuilder()
            val raw = withTimeoutOrNull(timeoutMs) {
                while ('\r' !in buffer) buffer.append(chunks.receive())
                buffer.toString()
            }
            if (raw != null) return checkIndex(raw, index)

            if (attempt == 0) {
                delay(50)
            }
        }
        return PacketResult.Fail(PacketResult.Fail.Reason.TIMEOUT)
    }

    /** Write a raw, unframed line (the `/v` banner protocol). */
    suspend fun sendRaw(text: String) {
        val line = text.trimEnd() + "\r\n"
        transport.write(line)
        log(LogEntry(LogEntry.Kind.COMMAND, line.trimEnd()))
    }

    private fun drain() {
        while (chunks.tryReceive().isSuccess) {
            // discard
        }
    }

    /**
     * Runs [block] with the link held and the incoming stream to itself.
     */
    suspend fun <T> raw(block: suspend Raw.() -> T): T = mutex.withLock { Raw().block() }

    /** Raw access to the link, valid only inside [raw]. */
    inner class Raw {
        suspend fun write(text: String) = transport.write(text)
        fun drain() = this@PacketLink.drain()

        /**
         * Collect text until [stop] is satisfied or [timeoutMs] elapses, and return what
         * arrived. Never throws on timeout.
         */
        suspend fun readUntil(timeoutMs: Long, stop: (CharSequence) -> Boolean): String {
            val buffer = StringBuilder()
            withTimeoutOrNull(timeoutMs) {
                while (!stop(buffer)) buffer.append(chunks.receive())
            }
            return buffer.toString()
        }
    }

    /**
     * Decide whether [raw] is the answer to the packet with index [expected].
     *
     * A reply containing `UNRECOGNISED COMMAND` is a rejection. Otherwise the packet
     * starting at the first `*` must carry [expected] and its text follows the `>`.
     */
    private fun checkIndex(raw: String, expected: String): PacketResult {
        if (raw.contains("UNRECOGNISED COMMAND", ignoreCase = true)) {
            return PacketResult.Fail(PacketResult.Fail.Reason.UNRECOGNISED)
        }
        val start = raw.indexOf('*')
        if (start < 0) {
            return PacketResult.Fail(PacketResult.Fail.Reason.INDEX_MISMATCH)
        }
        val packet = raw.substring(start).substringBefore('\r')
        if (packet.length < 7) {
            return PacketResult.Fail(PacketResult.Fail.Reason.INDEX_MISMATCH)
        }
        val received = packet.substring(1, 6) // the five index digits after '*'
        val text = packet.substring(7).trim()
        return if (received == expected) {
            PacketResult.Reply(text)
        } else {
            PacketResult.Fail(PacketResult.Fail.Reason.INDEX_MISMATCH)
        }
    }

    companion object {
        const val COMMAND_TIMEOUT_MS = 10_000L
    }
}
