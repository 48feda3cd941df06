// Stands in for the logger itself (a CDS5xx data logger behind Bluetooth SPP): the bracket protocol,
// its settings, readings, datalog, security, modes, Modbus meters, pushes and the bootstrap loader.
package systems.melnonia.mobile.stubs

import android.bluetooth.BluetoothSocket
import java.io.OutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/**
 * Plays a data logger over a Robolectric Bluetooth socket: serve runs a daemon thread that cuts
 * the app's bytes into lines at CR or LF; onLine answers `/v`, strips an optional `*nnnnn>` frame
 * and passes the body to respond, while after ENTER BOOTLOADER CR-ended lines go to loaderReply
 * instead. respond parses the bracket tags, refuses most commands while a set password is not yet
 * accepted, and reads or changes the settings seeded in init, the records, the register table and
 * the mode flags. Lines queued by lock go out only when no input waits and no line is half read; a
 * later serve or dropLink replaces link and so ends the earlier loop.
 */
class StandInLogger(
    val type: String = "CDS545",
    @Volatile var password: String = "",
    val name: String = "DVC0012345",
    val address: String = "00:11:22:33:44:55",
) {
    /** Every setting by name without GET/SET ("SITE CODE", "LOOP2 HIGH ALARM") -> its marks. */
    val settings = LinkedHashMap<String, LinkedHashMap<String, String>>()
    val records = CopyOnWriteArrayList<String>()
    /** Block index -> the 2048 hex chars the bootstrap loader stored. */
    val flashedBlocks = TreeMap<Int, String>()
    /** Modbus register table (address -> 16-bit value); unset registers read 0x4148/0x0000 (float 12.5). */
    val registers = HashMap<Int, Int>()
    /** Every command body received, in order. */
    val heard = CopyOnWriteArrayList<String>()
    var ecoPush = ECO
    @Volatile var bonded = false
    @Volatile var authenticated = false
    @Volatile var streaming = false
    @Volatile var loader = false
    private var tick = 0
    private var nextRecord = 0
    @Volatile private var link: OutputStream? = null
    private val unsolicited = ConcurrentLinkedQueue<String>()

    init {
        val defaults = """DEVICE TYPE|TYPE=$type
            |DEVICE CODE|CODE=${name.removePrefix("DVC")}
            |SERIAL NUMBER|NUMBER=12345
            |SITE CODE|CODE=Factory
            |APPLICATION CODE|CODE=${when (type) { "CDS545", "CDS547", "CDS551" -> 13; "CDS543", "CDS549", "CDS553" -> 7; "CDS554", "CDS555" -> 29; else -> 15 }}
            |DESCRIPTION|DESCRIPTION=Stand-in logger
            |CONFIGURATION DATA|DATA=
            |POWER MODE|MODE=BATTERY
            |POWER THRESHOLD|VOLTAGE=4.75
            |DATALOG PERIOD|PERIOD=5
            |LATITUDE|LATITUDE=-33.9
            |LONGITUDE|LONGITUDE=18.4
            |COMMS TIMEOUT|TIME=60
            |ECO TIMEOUT|TIME=5
            |ECO HOLDOFF|TIME=7
            |NEXT WAKEUP|TIME=06:00
            |WAKEUP PERIOD|PERIOD=360
            |FIRMWARE VERSION|VERSION=2.10
            |VENDOR CODE|CODE=MEL
            |WATCHDOG COUNTER|COUNT=0
            |RESET COUNTER|COUNT=0
            |MODEM RESET COUNTER|COUNT=0
            |MAX STARTUP TIME|TIME=60
            |PINCODE|PINCODE=1234
            |NBIOT BANDS|BANDS=0
            |NBIOT SCRAMBLING|STATE=OFF
            |APN NAME|NAME=internet
            |APN USERNAME|USERNAME=
            |APN PASSWORD|PASSWORD=
            |PRIMARY DNS|IP=8.8.8.8
            |SECONDARY DNS|IP=8.8.4.4
            |SERVER PORT|PORT=13000
            |SERVER NAME|NAME=server.site-a.example
            |HEARTBEAT TIME|TIME=10
            |ROAMING|STATE=OFF
            |SMS SERVICE CENTRE|TEL NUMBER=+27831000002
            |MODEM DIAGNOSTICS|STATE=OFF
            |LOCAL IP|IP=10.0.0.23""".trimMargin().lines() + listOf("", "1", "2").flatMap { n ->
            listOf("PULSE$n COUNTER|COUNT=1000", "PULSE$n WEIGHT|WEIGHT=0.1", "PULSE$n UNITS|UNITS=m3",
                "LOOP$n LOW|VALUE=0", "LOOP$n HIGH|VALUE=100", "LOOP$n UNITS|UNITS=m",
                "LOOP$n HIGH ALARM|ALARM=0|HYSTERESIS=0", "LOOP$n LOW ALARM|ALARM=0|HYSTERESIS=0",
                "GENERATOR$n MODE|MODE=OFF", "GENERATOR$n DELAY|TIME=0.3")
        }
        for (line in defaults) line.split('|').let { p ->
            settings[p[0]] = LinkedHashMap(p.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
        }
        addRecords("M", 24)
    }

    val locked: Boolean get() = password.isNotEmpty() && !authenticated

    @Synchronized fun setting(name: String, mark: String): String = settings[name]?.get(mark).orEmpty()
    @Synchronized fun set(name: String, mark: String, value: String) { settings.getOrPut(name) { LinkedHashMap() }[mark] = value }

    /** Locks Bluetooth security again and, when it is on, sends the `[COMMAND MODE][SECURE]` line. */
    fun lock() {
        authenticated = false
        if (password.isNotEmpty()) unsolicited += "[COMMAND MODE][SECURE]"
    }

    /** Drops the link from the logger's side (the app sees the stream end). */
    fun dropLink() { link?.also { link = null }?.runCatching { close() } }

    /** Serves one RFCOMM connection: the socket's piped streams, on a thread of its own until either side closes. */
    fun serve(socket: BluetoothSocket) {
        val s = shadowOf(socket)
        val input = s.outputStreamSink
        val out = s.inputStreamFeeder
        thread(isDaemon = true, name = "stand-in $name") {
            val until = System.currentTimeMillis() + 10_000
            while (!socket.isConnected && System.currentTimeMillis() < until) Thread.sleep(5)
            link = out; authenticated = false; streaming = false; loader = false
            val line = StringBuilder()
            val appIn = socket.inputStream
            // The pipes hold 1024 bytes and wake a full writer only once a second: write what fits,
            // and wake the app's writer after each read.
            fun send(text: String) {
                val b = text.toByteArray(Charsets.ISO_8859_1)
                var i = 0
                while (i < b.size && socket.isConnected) {
                    val k = minOf(1024 - appIn.available(), b.size - i)
                    if (k <= 0) Thread.sleep(1) else { out.write(b, i, k); out.flush(); i += k }
                }
            }
            try {
                while (socket.isConnected && link === out) {
                    val n = input.available()
                    if (n == 0) {
                        if (line.isEmpty()) while (true) send((unsolicited.poll() ?: break) + "\r\n")
                        Thread.sleep(2); continue
                    }
                    val bytes = ByteArray(n).also { input.read(it, 0, n) }
                    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                    synchronized(input) { (input as java.lang.Object).notifyAll() }
                    for (c in String(bytes, Charsets.ISO_8859_1)) when {
                        loader && c == '\r' -> send(loaderReply(line.toString().trimStart('>'))).also { line.clear() }
                        loader && c == '\n' -> Unit
                        c == '\r' || c == '\n' -> if (line.isNotEmpty()) onLine(line.toString())?.let(::send).also { line.clear() }
                        else -> line.append(c)
                    }
                }
            } catch (_: Exception) {
            } finally {
                runCatching { out.close() }
                loader = false
            }
        }
    }

    private fun onLine(line: String): String? {
        val frame = FRAME.matchEntire(line)
        val body = frame?.groupValues?.get(2) ?: line
        if (streaming && (frame != null || !body.contains("TOGGLE MODE", true))) return null
        val reply = if (body.trim() == "/v") "$type V${setting("FIRMWARE VERSION", "VERSION")} SN${setting("SERIAL NUMBER", "NUMBER")}"
        else respond(body)
        return if (frame != null) "*${frame.groupValues[1]}>$reply\r\n" else "$reply\r\n"
    }

    /** The reply payload to one bracket command, e.g. `[GET SITE CODE]` -> `[CODE=Factory]`. */
    @Synchronized fun respond(body: String): String {
        heard += body
        tick++
        val tags = tags(body)
        val name = tags.firstOrNull()?.trim()?.uppercase(Locale.ROOT) ?: return UNRECOGNISED
        val marks = LinkedHashMap(tags.drop(1).filter { '=' in it }
            .associate { it.substringBefore('=').trim().uppercase(Locale.ROOT) to it.substringAfter('=').trim() })
        if (locked && name !in OPEN) return "[ERROR=LOCKED]"
        return when {
            name == "TOGGLE MODE" -> {
                streaming = !streaming
                if (streaming) "[STREAMING MODE]" else if (password.isEmpty()) "[COMMAND MODE]"
                else "[COMMAND MODE][SECURE]".also { authenticated = false }
            }
            name == "ACCESS BLUETOOTH" ->
                if (password.isEmpty() || marks["PASSWORD"] == password) OK.also { authenticated = true } else "[ERROR=WRONG PASSWORD]"
            name == "SET BLUETOOTH PASSWORD" -> OK.also { password = marks["PASSWORD"].orEmpty(); authenticated = true }
            name.startsWith("SET ") -> OK.also { settings.getOrPut(name.drop(4)) { LinkedHashMap() }.putAll(marks) }
            name.startsWith("CLEAR ") && name.drop(6) in settings -> OK.also { set(name.drop(6), "COUNT", "0") }
            name.startsWith("GET ") -> get(name.drop(4)) ?: UNRECOGNISED
            name == "RESET DATALOG" -> OK.also { records.clear(); nextRecord = 0 }
            name == "GENERATE TEST MEASUREMENTS" -> OK.also { addRecords("M", 10) }
            name == "GENERATE TEST EVENTS" -> OK.also { addRecords("E", 3) }
            name == "CALCULATE SAMPLE RATES" ->
                "[RATE1=${setting("DATALOG PERIOD", "PERIOD")}][RATE2=${setting("WAKEUP PERIOD", "PERIOD")}]"
            name == "ENTER BOOTLOADER" -> OK.also { loader = true }
            name == "SEND MODBUS COMMAND" -> "[RESPONSE=${modbus(marks["COMMAND"].orEmpty())}]"
            name == "SEND MODEM COMMAND" -> "[RESPONSE=OK]"
            name in ACTIONS -> OK
            else -> UNRECOGNISED
        }
    }

    private fun get(key: String): String? {
        val n = key.filter { it == '1' || it == '2' }.take(1)
        return when {
            key == "STATUS" -> "[DEVICE CODE=${setting("DEVICE CODE", "CODE")}][SITE CODE=${setting("SITE CODE", "CODE")}]" +
                "[VERSION=${setting("FIRMWARE VERSION", "VERSION")}][LOCAL IP=${setting("LOCAL IP", "IP")}]" +
                "[PORT=${setting("SERVER PORT", "PORT")}][SIGNAL=${45 - tick % 5}%][CLOCK=${clock()}]" +
                "[POWER=${if (setting("POWER MODE", "MODE").equals("MAINS", true)) "MAINS" else "BATTERY"}]" +
                "[RECORDS=${records.size}][VENDOR CODE=${setting("VENDOR CODE", "CODE")}]" +
                "[APPLICATION CODE=${setting("APPLICATION CODE", "CODE")}][APN=${setting("APN NAME", "NAME")}]"
            key == "IO STATUS" -> "[VOLTAGE=${volts()}]" +
                listOf("1", "2", "").joinToString("") { p ->
                    "[PULSE$p=[COUNT=${pulses(p)}][WEIGHT=${setting("PULSE$p WEIGHT", "WEIGHT")}][UNITS=${setting("PULSE$p UNITS", "UNITS")}]]"
                } + listOf("", "1", "2").joinToString("") { l ->
                    "[LOOP$l=[CURRENT=${current(l)}][LOW=${setting("LOOP$l LOW", "VALUE")}][HIGH=${setting("LOOP$l HIGH", "VALUE")}]" +
                        "[UNITS=${setting("LOOP$l UNITS", "UNITS")}][ALARM=${alarm(l)}]]"
                } + "[INPUT=OFF][OUTPUT=OFF]"
            key == "VOLTAGE" -> "[VOLTAGE=${volts()}]"
            key == "CLOCK" -> "[CLOCK=${clock()}]"
            key == "DATALOG SIZE" -> "[SIZE=${records.size}][MAX=$DATALOG_MAX]"
            key == "NEXT DATALOG" -> "[RECORD=${records.getOrNull(nextRecord++).orEmpty()}]"
            key == "ADC READINGS" -> "[ADC1=${2048 + tick % 16}][ADC2=${1024 - tick % 8}][ADC3=512][ADC4=${(volts().toDouble() * 1000).toInt()}]"
            key == "BLUETOOTH SECURITY" -> "[STATE=${if (password.isEmpty()) "OFF" else "ON"}]"
            key == "ECO PUSH" -> "[PACKET=$ecoPush]"
            key == "NAMUR PUSH" -> "[PACKET=${hex(NAMUR)}]"
            key == "SCR PUSH" -> "[PACKET=${hex(SCR)}]"
            key == "LOOP$n CURRENT" -> "[CURRENT=${current(n)}]"
            key == "PULSE$n COUNTER" -> "[COUNT=${pulses(n)}]"
            else -> settings[key]?.entries?.joinToString("") { "[${it.key}=${it.value}]" }
        }
    }

    /** The count as stored now; the counter then moves on by 3 pulses. */
    private fun pulses(n: String): Long {
        val c = setting("PULSE$n COUNTER", "COUNT").toDoubleOrNull()?.toLong() ?: 0
        set("PULSE$n COUNTER", "COUNT", "${c + 3}")
        return c
    }

    private fun volts() = "%.2f".format(Locale.US, 3.91 - tick % 5 * 0.01)
    private fun current(n: String) = "%.2f".format(Locale.US, 12.0 + (tick + n.length * 3) % 8 * 0.25)
    private fun clock() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun alarm(n: String): String {
        val mA = current(n).toDouble()
        val high = setting("LOOP$n HIGH ALARM", "ALARM").toDoubleOrNull() ?: 0.0
        val low = setting("LOOP$n LOW ALARM", "ALARM").toDoubleOrNull() ?: 0.0
        return if (high > 0 && mA >= high) "HIGH" else if (low > 0 && mA <= low) "LOW" else "NONE"
    }

    private fun addRecords(kind: String, count: Int) =
        repeat(count) { records += "$kind,${clock()},${records.size + 1},${volts()}" }

    /** A meter's RTU reply to [command] (hex), from the register table: fn 03/04 registers, fn 02 bits, fn 10 echo. */
    private fun modbus(command: String): String {
        val b = command.chunked(2).mapNotNull { it.toIntOrNull(16) }
        if (b.size < 6) return ""
        val start = b[2] * 256 + b[3]
        val count = b[4] * 256 + b[5]
        fun reg(a: Int) = registers[a] ?: if (a % 2 == 0) 0x4148 else 0
        val body = when (b[1]) {
            3, 4 -> listOf(2 * count) + (0 until count).flatMap { listOf(reg(start + it) shr 8, reg(start + it) and 0xFF) }
            2 -> listOf((count + 7) / 8) + (0 until (count + 7) / 8).map { i ->
                (0 until 8).sumOf { j -> if (i * 8 + j < count && reg(start + i * 8 + j) != 0) 1 shl j else 0 }
            }
            0x10 -> b.subList(2, 6)
            else -> return rtu(listOf(b[0], b[1] or 0x80, 1))
        }
        return rtu(listOf(b[0], b[1]) + body)
    }

    /** The bootstrap loader: greeting, program block (`OO` + 2048 hex), read back (`<OO`). */
    private fun loaderReply(line: String): String = when {
        line.isEmpty() -> "L07>"
        line.startsWith("<") -> (flashedBlocks[line.drop(1).take(2).toInt(16)] ?: "F".repeat(2048)) + "\r\n>"
        line.length == 2050 -> "OK>".also { flashedBlocks[line.take(2).toInt(16)] = line.drop(2) }
        else -> "?>"
    }

    companion object {
        const val OK = "[OK]"
        const val UNRECOGNISED = "UNRECOGNISED COMMAND"
        const val DATALOG_MAX = 5000
        const val ECO = "681B1B6808FE7278563412E61D01072A0000000C78214365870C13452301000016"
        const val SONICO = "6844446808FE7278563412E61D15072A000000041339300000043BE8030000046D0000000004933B3930000004933C0000000002656608025AC40902FD17000002FD74E80301FD050016"
        const val NAMUR = "N\u001F12345\u001F-3\u001Fm3\u001F0\u001FGWF\u001FDN20\u001F12345678\u001F2020\u001F1.02\u001C"
        const val SCR = "/GWF WATER 1.02\r\n(12345,678*m3)(2020-05)(12345678)(DN20)"
        private val FRAME = Regex("""\*(\d{5})>(.*)""")
        private val OPEN = setOf("GET DEVICE TYPE", "GET DEVICE CODE", "GET SERIAL NUMBER", "GET FIRMWARE VERSION",
            "GET BLUETOOTH SECURITY", "ACCESS BLUETOOTH", "PING", "TOGGLE MODE")
        private val ACTIONS = setOf("PING", "CONFIGURE BLUETOOTH", "SLEEP", "WARM START", "WAKEUP", "HANGUP", "RESET")

        /** The top-level `[...]` contents of a command, nested brackets kept. */
        fun tags(s: String): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            var depth = 0
            for (c in s) when {
                c == '[' -> { if (depth++ > 0) cur.append(c) }
                c == ']' && depth > 0 -> if (--depth > 0) cur.append(c) else { out += cur.toString(); cur.clear() }
                depth > 0 -> cur.append(c)
            }
            return out
        }

        fun hex(text: String) = text.toByteArray(Charsets.ISO_8859_1).joinToString("") { "%02X".format(it) }

        /** [bytes] with their CRC-16 (Modbus, low byte first), as uppercase hex. */
        fun rtu(bytes: List<Int>): String {
            var crc = 0xFFFF
            for (b in bytes) {
                crc = crc xor b
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return (bytes + (crc and 0xFF) + (crc shr 8)).joinToString("") { "%02X".format(it) }
        }
    }
}
