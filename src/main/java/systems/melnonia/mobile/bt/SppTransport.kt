package systems.melnonia.mobile.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Serial-Port-Profile byte stream over a classic Bluetooth RFCOMM socket.
 *
 * onLinkLost fires if an established link drops unexpectedly — distinct from a
 * user-initiated [close].
 */
class SppTransport(private val scope: CoroutineScope) {

    private val _incoming = MutableSharedFlow<String>(extraBufferCapacity = 512)
    val incoming: SharedFlow<String> = _incoming

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    var onLinkLost: (() -> Unit)? = null

    private val writeMutex = Mutex()
    private var socket: BluetoothSocket? = null
    private var readJob: Job? = null

    /** Connect to [device] (classic SPP) on the IO dispatcher. */
    @SuppressLint("MissingPermission")
    suspend fun open(device: BluetoothDevice) = withContext(Dispatchers.IO) {
        close()
        // Reset after close() so a later drop on this new link is still reported.
        closing = false
        // Prefer the secure record; fall back to the insecure one.
        val s = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).also {
                // Close the unconnected first socket before falling back.
                try { it.connect() } catch (e1: IOException) { runCatching { it.close() }; throw e1 }
            }
        } catch (e: IOException) {
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).also {
                // Close the unconnected fallback socket; the second error is rethrown and the
                // first is dropped.
                try { it.connect() } catch (e2: IOException) { runCatching { it.close() }; throw e2 }
            }
        }
        socket = s
        _connected.value = true
        // Cancellable via close().
        readJob = scope.launch(Dispatchers.IO) { readLoop(s) }
    }

    @Volatile private var closing = false

    private suspend fun readLoop(s: BluetoothSocket) {
        val buf = ByteArray(1024)
        try {
            val input = s.inputStream
            while (scope.isActive) {
                val n = input.read(buf)
                if (n < 0) break
                // ISO-8859-1 maps each byte to one char, so bytes round-trip with write(). A chunk
                // may split a message.
                if (n > 0) _incoming.emit(String(buf, 0, n, Charsets.ISO_8859_1))
            }
        } catch (_: IOException) {
            // read loop ended — fall through to the link-loss signal
        } finally {
            val wasConnected = _connected.value
            _connected.value = false
            // Only an unexpected drop reports link loss. close() sets closing before tearing down,
            // so a user close never fires onLinkLost, and a loop that ends before connecting stays
            // silent.
            if (wasConnected && !closing) onLinkLost?.invoke()
        }
    }

    suspend fun write(text: String) = withContext(Dispatchers.IO) {
        // Keeps concurrent writes from interleaving their bytes.
        writeMutex.withLock {
            val out = socket?.outputStream ?: throw IOException("Not connected")
            out.write(text.toByteArray(Charsets.ISO_8859_1))
            out.flush()
        }
    }

    fun close() {
        // Must be set before the socket is closed so readLoop's finally sees it.
        closing = true
        readJob?.cancel(); readJob = null
        // Closing the socket unblocks the pending read with an IOException; cancelling the job
        // alone does not interrupt it.
        try { socket?.close() } catch (_: IOException) {}
        socket = null
        _connected.value = false
    }

    companion object {
        // Standard SPP (serial port profile) UUID.
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
