/*
 * Turns each logger command into bracket text, sends it over the PacketLink and converts the reply
 * into a typed Outcome. Every public command goes through request, which logs the command text,
 * sends it, and turns a link failure or an ERROR reply into Failed. The read method then applies a
 * parse function to the payload, and the text, int, double and bool helpers each pull one mark out
 * through Extract. Failures are logged as ERROR entries by fail, and only accepted replies are
 * logged as RESPONSE. Status, IO status, tag lists and alarm pairs have their own parsers, and
 * renderIo turns an IoStatus back into display lines; the class keeps no state beyond the link and
 * the log callback.
 */
package systems.melnonia.mobile.protocol

import systems.melnonia.mobile.model.IoStatus
import systems.melnonia.mobile.model.LoopStatus
import systems.melnonia.mobile.model.PowerMode

/**
 * The logger's commands, one member each. Every member sends its bracket command over [link]
 * (the same text a user types in the terminal, e.g. `[SET SITE CODE][CODE=Factory]`) and reads
 * the reply's `[MARK=value]` tags; a GET replies under the mark its SET takes.
 *
 * Each command and its reply go to [log]; passwords are logged masked.
 */
class LoggerCommands(private val link: PacketLink, private val log: (LogEntry) -> Unit) {

    /** A command's result: the parsed reply, or a message the UI can show. */
    sealed class Outcome<out T> {
        /**
         * T is covariant, so an Ok<String> can be used where an Outcome<Any> is expected.
         */
        data class Ok<out T>(val value: T) : Outcome<T>()
        /**
         * Failed is an Outcome<Nothing>, so one instance fits any Outcome<T>; read and map pass it
         * on unchanged instead of building a new one.
         */
        data class Failed(val message: String) : Outcome<Nothing>()

        /**
         * Callers that need only success or failure test this; the payload is ignored.
         */
        val isOk: Boolean get() = this is Ok<*>
        /**
         * The safe cast gives null for Failed, and also for an Ok whose value is itself null.
         */
        fun valueOrNull(): T? = (this as? Ok<T>)?.value
    }

    /** The `[GET STATUS]` reply; a missing tag reads as "" or 0. */
    data class Status(
        val deviceCode: String,
        val siteCode: String,
        val version: String,
        val localIp: String,
        val port: Int,
        val signalPercent: Int,
        val clock: String,
        val power: String,
        val records: Int,
        val vendorCode: String,
        val applicationCode: Int,
        val apn: String,
    )

    /**
     * Returns the raw payload unparsed, so any reply that does not start with [ERROR counts as
     * success.
     */
    suspend fun ping() = request("[PING]")
    /** Sends [text] as typed, as the packet's body. */
    suspend fun direct(text: String) = request(text)
    suspend fun configureBluetooth() = request("[CONFIGURE BLUETOOTH]")
    /** The raw type code (e.g. `CDS545`). */
    suspend fun getDeviceType() = text("[GET DEVICE TYPE]", "TYPE")
    /**
     * The text helper returns the tag value as Extract.data gives it, and this class adds no
     * trimming; sendModbus is the only command here that trims.
     */
    suspend fun getDeviceCode() = text("[GET DEVICE CODE]", "CODE")
    suspend fun getSerialNumber() = text("[GET SERIAL NUMBER]", "NUMBER")
    suspend fun getSiteCode() = text("[GET SITE CODE]", "CODE")
    /**
     * A reply whose CODE is missing or not a number becomes Failed ("Unexpected reply to …"), not
     * 0.
     */
    suspend fun getApplicationCode() = int("[GET APPLICATION CODE]", "CODE")
    suspend fun getDescription() = text("[GET DESCRIPTION]", "DESCRIPTION")
    /**
     * parseIo never returns null, so this fails only when request fails.
     */
    suspend fun getIoStatus(): Outcome<IoStatus> = read("[GET IO STATUS]") { parseIo(it) }
    suspend fun getConfigurationData() = text("[GET CONFIGURATION DATA]", "DATA")
    /**
     * A missing MODE tag and a mode that fromWire does not know both end as Failed.
     */
    suspend fun getPowerMode(): Outcome<PowerMode> = read("[GET POWER MODE]") { Extract.data(it, "MODE")?.let(PowerMode::fromWire) }
    suspend fun setPowerMode(mode: PowerMode) = request("[SET POWER MODE][MODE=${mode.wire}]")
    suspend fun getPowerThreshold() = double("[GET POWER THRESHOLD]", "VOLTAGE")
    /**
     * The num helper is IoStatus.plain, the same formatter that renderIo uses, so values sent and
     * values shown have the same form.
     */
    suspend fun setPowerThreshold(volts: Double) = request("[SET POWER THRESHOLD][VOLTAGE=${num(volts)}]")
    suspend fun setSerialNumber(number: String) = request("[SET SERIAL NUMBER][NUMBER=$number]")
    suspend fun setSiteCode(code: String) = request("[SET SITE CODE][CODE=$code]")
    suspend fun setDeviceCode(code: String) = request("[SET DEVICE CODE][CODE=$code]")
    suspend fun setVendorCode(code: String) = request("[SET VENDOR CODE][CODE=$code]")
    /**
     * The Int goes out in decimal through the string template; this method does no range check.
     */
    suspend fun setApplicationCode(code: Int) = request("[SET APPLICATION CODE][CODE=$code]")
    suspend fun setDescription(description: String) = request("[SET DESCRIPTION][DESCRIPTION=$description]")
    suspend fun setConfigurationData(data: String) = request("[SET CONFIGURATION DATA][DATA=$data]")
    /** first = records stored (`SIZE`), second = capacity (`MAX`). */
    suspend fun getDatalogSize(): Outcome<Pair<Int, Int>> = read("[GET DATALOG SIZE]") { p -> Extract.int(p, "SIZE")?.let { s -> Extract.int(p, "MAX")?.let { s to it } } }
    /**
     * The datalog record comes back as raw payload text; the class does not parse it.
     */
    suspend fun getNextDatalog() = request("[GET NEXT DATALOG]")
    suspend fun getDatalogPeriod() = int("[GET DATALOG PERIOD]", "PERIOD")
    suspend fun setDatalogPeriod(period: Int) = request("[SET DATALOG PERIOD][PERIOD=$period]")
    suspend fun resetDatalog() = request("[RESET DATALOG]")
    suspend fun getClock() = text("[GET CLOCK]", "CLOCK")
    /** One row per reply tag (`[ADC1=..][ADC2=..]…`). */
    suspend fun getAdcReadings() = read("[GET ADC READINGS]") { tags(it) }
    suspend fun getLatitude() = double("[GET LATITUDE]", "LATITUDE")
    suspend fun setLatitude(latitude: Double) = request("[SET LATITUDE][LATITUDE=${num(latitude)}]")
    suspend fun getLongitude() = double("[GET LONGITUDE]", "LONGITUDE")
    suspend fun setLongitude(longitude: Double) = request("[SET LONGITUDE][LONGITUDE=${num(longitude)}]")
    /**
     * The comms timeout, ECO timeout, ECO holdoff and max startup commands all use the TIME mark
     * in both their GET and their SET.
     */
    suspend fun getCommsTimeout() = int("[GET COMMS TIMEOUT]", "TIME")
    suspend fun setCommsTimeout(seconds: Int) = request("[SET COMMS TIMEOUT][TIME=$seconds]")
    suspend fun getEcoTimeout() = int("[GET ECO TIMEOUT]", "TIME")
    suspend fun setEcoTimeout(seconds: Int) = request("[SET ECO TIMEOUT][TIME=$seconds]")
    suspend fun getEcoHoldoff() = int("[GET ECO HOLDOFF]", "TIME")
    suspend fun setEcoHoldoff(seconds: Int) = request("[SET ECO HOLDOFF][TIME=$seconds]")
    /** The pushes give their frame as hex. */
    suspend fun getEcoPush() = text("[GET ECO PUSH]", "PACKET")
    /**
     * The NAMUR and SCR pushes share the PACKET mark with the ECO push.
     */
    suspend fun getNamurPush() = text("[GET NAMUR PUSH]", "PACKET")
    suspend fun getScrPush() = text("[GET SCR PUSH]", "PACKET")
    /**
     * The control commands return only the raw payload; success means the reply was not an ERROR.
     */
    suspend fun sleep() = request("[SLEEP]")
    suspend fun warmStart() = request("[WARM START]")
    suspend fun wakeup() = request("[WAKEUP]")
    suspend fun hangup() = request("[HANGUP]")
    suspend fun reset() = request("[RESET]")
    /**
     * This is read as text, not as an int, even though the mark is TIME.
     */
    suspend fun getNextWakeup() = text("[GET NEXT WAKEUP]", "TIME")
    suspend fun getWakeupPeriod() = int("[GET WAKEUP PERIOD]", "PERIOD")
    suspend fun setWakeupPeriod(period: Int) = request("[SET WAKEUP PERIOD][PERIOD=$period]")
    /**
     * parseStatus never returns null, so a reply with missing tags still succeeds with blanks and
     * zeros.
     */
    suspend fun getStatus(): Outcome<Status> = read("[GET STATUS]") { parseStatus(it) }
    suspend fun getFirmwareVersion() = text("[GET FIRMWARE VERSION]", "VERSION")
    suspend fun getVendorCode() = text("[GET VENDOR CODE]", "CODE")
    /**
     * The modem reply comes back under RESPONSE, untrimmed, unlike sendModbus.
     */
    suspend fun sendModemCommand(command: String) = text("[SEND MODEM COMMAND][COMMAND=$command]", "RESPONSE")
    /** The meter's RTU reply as hex, from the slave address on. */
    suspend fun sendModbus(comms: Int, wait: Int, command: String) =
        text("[SEND MODBUS COMMAND][COMMS=$comms][WAIT=$wait][COMMAND=$command]", "RESPONSE").map { it.trim() }
    suspend fun getVoltage() = double("[GET VOLTAGE]", "VOLTAGE")
    /**
     * Each counter pairs an int GET under COUNT with a CLEAR that returns only the payload.
     */
    suspend fun getWatchdogCounter() = int("[GET WATCHDOG COUNTER]", "COUNT")
    suspend fun clearWatchdogCounter() = request("[CLEAR WATCHDOG COUNTER]")
    suspend fun getResetCounter() = int("[GET RESET COUNTER]", "COUNT")
    suspend fun clearResetCounter() = request("[CLEAR RESET COUNTER]")
    suspend fun getModemResetCounter() = int("[GET MODEM RESET COUNTER]", "COUNT")
    suspend fun clearModemResetCounter() = request("[CLEAR MODEM RESET COUNTER]")
    /**
     * The wire command says MAX STARTUP TIME, and the value uses the TIME mark.
     */
    suspend fun getMaxStartup() = int("[GET MAX STARTUP TIME]", "TIME")
    suspend fun setMaxStartup(seconds: Int) = request("[SET MAX STARTUP TIME][TIME=$seconds]")
    /** An empty [password] turns security off. */
    suspend fun setBluetoothPassword(password: String) =
        request("[SET BLUETOOTH PASSWORD][PASSWORD=$password]", "[SET BLUETOOTH PASSWORD][PASSWORD=$MASK]")
    /**
     * A STATE value that Extract.bool cannot read becomes Failed, and LoggerSession's connect step
     * then stops with "Could not check Bluetooth security".
     */
    suspend fun getBluetoothSecurity() = bool("[GET BLUETOOTH SECURITY]", "STATE")
    /**
     * The masked body goes to both the log entry and link.send's logAs, so the password shows only
     * as **** in the entries made here.
     */
    suspend fun accessBluetooth(password: String) =
        request("[ACCESS BLUETOOTH][PASSWORD=$password]", "[ACCESS BLUETOOTH][PASSWORD=$MASK]")
    suspend fun getPincode() = text("[GET PINCODE]", "PINCODE")
    suspend fun setPincode(pincode: String) = request("[SET PINCODE][PINCODE=$pincode]")
    suspend fun getNbiotBands() = text("[GET NBIOT BANDS]", "BANDS")
    suspend fun setNbiotBands(bands: String) = request("[SET NBIOT BANDS][BANDS=$bands]")
    suspend fun getNbiotScrambling() = bool("[GET NBIOT SCRAMBLING]", "STATE")
    suspend fun setNbiotScrambling(on: Boolean) = request("[SET NBIOT SCRAMBLING][STATE=${onOff(on)}]")
    suspend fun getApnName() = text("[GET APN NAME]", "NAME")
    /**
     * An empty name gives "[SET APN NAME][NAME=]".
     */
    suspend fun setApnName(name: String) = request("[SET APN NAME][NAME=$name]")
    suspend fun getApnUsername() = text("[GET APN USERNAME]", "USERNAME")
    suspend fun setApnUsername(username: String) = request("[SET APN USERNAME][USERNAME=$username]")
    suspend fun getApnPassword() = text("[GET APN PASSWORD]", "PASSWORD")
    /**
     * As with the Bluetooth password, the log gets the **** form.
     */
    suspend fun setApnPassword(password: String) =
        request("[SET APN PASSWORD][PASSWORD=$password]", "[SET APN PASSWORD][PASSWORD=$MASK]")
    suspend fun getPrimaryDns() = text("[GET PRIMARY DNS]", "IP")
    suspend fun setPrimaryDns(ip: String) = request("[SET PRIMARY DNS][IP=$ip]")
    suspend fun getSecondaryDns() = text("[GET SECONDARY DNS]", "IP")
    suspend fun setSecondaryDns(ip: String) = request("[SET SECONDARY DNS][IP=$ip]")
    suspend fun getServerPort() = int("[GET SERVER PORT]", "PORT")
    suspend fun setServerPort(port: Int) = request("[SET SERVER PORT][PORT=$port]")
    suspend fun getServerName() = text("[GET SERVER NAME]", "NAME")
    suspend fun setServerName(name: String) = request("[SET SERVER NAME][NAME=$name]")
    suspend fun getHeartbeatTime() = int("[GET HEARTBEAT TIME]", "TIME")
    suspend fun setHeartbeatTime(minutes: Int) = request("[SET HEARTBEAT TIME][TIME=$minutes]")
    suspend fun getRoaming() = bool("[GET ROAMING]", "STATE")
    /**
     * With on = true this sends "[SET ROAMING][STATE=ON]".
     */
    suspend fun setRoaming(on: Boolean) = request("[SET ROAMING][STATE=${onOff(on)}]")
    /**
     * The mark contains a space, "TEL NUMBER", and is passed to Extract whole.
     */
    suspend fun getSmsCentre() = text("[GET SMS SERVICE CENTRE]", "TEL NUMBER")
    suspend fun setSmsCentre(number: String) = request("[SET SMS SERVICE CENTRE][TEL NUMBER=$number]")
    suspend fun getModemDiagnostics() = bool("[GET MODEM DIAGNOSTICS]", "STATE")
    suspend fun setModemDiagnostics(on: Boolean) = request("[SET MODEM DIAGNOSTICS][STATE=${onOff(on)}]")

    // Per counter: n is "", "1" or "2" and follows the kind word directly ([GET PULSE1 COUNTER]).
    suspend fun getPulseCounter(n: String): Outcome<Long> = read("[GET PULSE$n COUNTER]") { Extract.data(it, "COUNT")?.trim()?.toLongOrNull() }
    /**
     * With n = "1" and count 42 this sends "[SET PULSE1 COUNTER][COUNT=42]"; the count is a Long,
     * matching getPulseCounter.
     */
    suspend fun setPulseCounter(n: String, count: Long) = request("[SET PULSE$n COUNTER][COUNT=$count]")
    suspend fun getPulseWeight(n: String) = double("[GET PULSE$n WEIGHT]", "WEIGHT")
    suspend fun setPulseWeight(n: String, weight: Double) = request("[SET PULSE$n WEIGHT][WEIGHT=${num(weight)}]")
    suspend fun getPulseUnits(n: String) = text("[GET PULSE$n UNITS]", "UNITS")
    suspend fun setPulseUnits(n: String, units: String) = request("[SET PULSE$n UNITS][UNITS=$units]")
    /**
     * The loop LOW and HIGH values both use the VALUE mark, so the command text is what tells them
     * apart.
     */
    suspend fun getLoopLow(n: String) = double("[GET LOOP$n LOW]", "VALUE")
    suspend fun setLoopLow(n: String, value: Double) = request("[SET LOOP$n LOW][VALUE=${num(value)}]")
    suspend fun getLoopHigh(n: String) = double("[GET LOOP$n HIGH]", "VALUE")
    suspend fun setLoopHigh(n: String, value: Double) = request("[SET LOOP$n HIGH][VALUE=${num(value)}]")
    suspend fun getLoopUnits(n: String) = text("[GET LOOP$n UNITS]", "UNITS")
    suspend fun setLoopUnits(n: String, units: String) = request("[SET LOOP$n UNITS][UNITS=$units]")
    suspend fun getLoopCurrent(n: String) = double("[GET LOOP$n CURRENT]", "CURRENT")
    /** first = alarm, second = hysteresis (mA). */
    suspend fun getLoopHighAlarm(n: String) = read("[GET LOOP$n HIGH ALARM]") { pair(it, "ALARM", "HYSTERESIS") }
    /**
     * Alarm and hysteresis go in one command as two tags, the same shape that getLoopHighAlarm
     * reads back.
     */
    suspend fun setLoopHighAlarm(n: String, alarm: Double, hysteresis: Double) =
        request("[SET LOOP$n HIGH ALARM][ALARM=${num(alarm)}][HYSTERESIS=${num(hysteresis)}]")
    /**
     * The pair helper returns null unless both ALARM and HYSTERESIS parse, so a reply that lacks
     * either one is Failed.
     */
    suspend fun getLoopLowAlarm(n: String) = read("[GET LOOP$n LOW ALARM]") { pair(it, "ALARM", "HYSTERESIS") }
    suspend fun setLoopLowAlarm(n: String, alarm: Double, hysteresis: Double) =
        request("[SET LOOP$n LOW ALARM][ALARM=${num(alarm)}][HYSTERESIS=${num(hysteresis)}]")
    suspend fun getGeneratorMode(n: String) = text("[GET GENERATOR$n MODE]", "MODE")
    suspend fun setGeneratorMode(n: String, mode: String) = request("[SET GENERATOR$n MODE][MODE=$mode]")
    /**
     * The delay is a Double under TIME, sent through num.
     */
    suspend fun getGeneratorDelay(n: String) = double("[GET GENERATOR$n DELAY]", "TIME")
    suspend fun setGeneratorDelay(n: String, seconds: Double) = request("[SET GENERATOR$n DELAY][TIME=${num(seconds)}]")

    /** After `[OK]` the logger speaks the bootstrap-loader protocol until the link closes. */
    suspend fun enterBootloader() = request("[ENTER BOOTLOADER]")
    /**
     * The test-record commands return only the payload; LoggerSession then reads the datalog size
     * again.
     */
    suspend fun generateTestMeasurements() = request("[GENERATE TEST MEASUREMENTS]")
    suspend fun generateTestEvents() = request("[GENERATE TEST EVENTS]")
    /** One row per reply tag (`[RATE1=..]…`). */
    suspend fun calculateSampleRates() = read("[CALCULATE SAMPLE RATES]") { tags(it) }

    /** A short multi-line text of [status]; fields the logger left out are skipped. */
    fun renderIo(status: IoStatus): String = buildList {
        // When pulseReading gives nothing but there is a count, the row falls back to "N pulses".
        // With count 120 and no units, "Pulse: 120 pulses " is trimmed to "Pulse: 120 pulses".
        // With neither a reading nor a count, the return adds no row.
        fun pulse(label: String, count: Long?, weight: Double?, units: String?) {
            val reading = IoStatus.pulseReading(count, weight) ?: count?.let { "$it pulses" } ?: return
            add("$label: $reading ${units.orEmpty()}".trim())
        }
        // A null LoopStatus means the logger left that loop out, so no row is added.
        fun loop(label: String, l: LoopStatus?) {
            if (l == null) return
            // trim runs before the alarm suffix is added, so empty units leave no trailing space
            // before " (alarm …)".
            add("$label: ${num(l.current)} mA = ${num(l.reading)} ${l.units}".trim() + if (l.alarm.isBlank()) "" else " (alarm ${l.alarm})")
        }
        // The rows go in this fixed order: voltage, the three pulse inputs, the three loops, then
        // input and output.
        status.voltage?.let { add("Voltage: ${num(it)} V") }
        pulse("Pulse", status.pulseCount, status.pulseWeight, status.pulseUnits)
        pulse("Pulse 1", status.pulse1Count, status.pulse1Weight, status.pulse1Units)
        pulse("Pulse 2", status.pulse2Count, status.pulse2Weight, status.pulse2Units)
        loop("Loop", status.loop)
        loop("Loop 1", status.loop1)
        loop("Loop 2", status.loop2)
        status.input?.let { add("Input: $it") }
        status.output?.let { add("Output: $it") }
    }.joinToString("\n")

    /**
     * Sends [body] and logs it (as [logAs] when given, to hide a password) and its reply. A link
     * failure or an `[ERROR]` / `[ERROR=reason]` reply is Failed; anything else is the payload.
     */
    private suspend fun request(body: String, logAs: String? = null): Outcome<String> {
        // The command is logged before the send, so a send that fails still shows its COMMAND
        // entry, followed by the ERROR entry from fail.
        log(LogEntry(LogEntry.Kind.COMMAND, logAs ?: body))
        // For an ERROR reply, the trimmed ERROR value becomes the message, or the whole payload
        // when Extract finds no value. Such replies are logged as ERROR through fail, never as
        // RESPONSE.
        return when (val r = link.send(body, logAs = logAs)) {
            is PacketResult.Fail -> fail(r.reason.message)
            is PacketResult.Reply ->
                if (r.startsWith("[ERROR")) fail(Extract.data(r.payload, "ERROR")?.trim() ?: r.payload)
                else Outcome.Ok(r.payload).also { log(LogEntry(LogEntry.Kind.RESPONSE, r.payload)) }
        }
    }

    /** [request], then [parse] the payload; a reply it cannot read is Failed. */
    private suspend fun <T : Any> read(body: String, parse: (String) -> T?): Outcome<T> =
        when (val o = request(body)) {
            is Outcome.Ok -> parse(o.value)?.let { Outcome.Ok(it) } ?: fail("Unexpected reply to $body: ${o.value}")
            is Outcome.Failed -> o
        }

    /**
     * The T : Any bound on read lets a null from Extract mean "unreadable", which read turns into
     * Failed.
     */
    private suspend fun text(body: String, mark: String) = read(body) { Extract.data(it, mark) }
    private suspend fun int(body: String, mark: String) = read(body) { Extract.int(it, mark) }
    private suspend fun double(body: String, mark: String) = read(body) { Extract.double(it, mark) }
    private suspend fun bool(body: String, mark: String) = read(body) { Extract.bool(it, mark) }

    /**
     * The ERROR entry is logged when Failed is built, so a Failed that read or map passes on is
     * not logged a second time.
     */
    private fun fail(message: String): Outcome.Failed =
        Outcome.Failed(message).also { log(LogEntry(LogEntry.Kind.ERROR, message)) }

    /**
     * f runs only on Ok; sendModbus uses this to trim the RESPONSE text.
     */
    private fun <T, R> Outcome<T>.map(f: (T) -> R): Outcome<R> = when (this) {
        is Outcome.Ok -> Outcome.Ok(f(value))
        is Outcome.Failed -> this
    }

    /**
     * "[ALARM=20][HYSTERESIS=0.5]" gives 20.0 to 0.5; if either tag is missing or not a number,
     * the result is null.
     */
    private fun pair(p: String, first: String, second: String): Pair<Double, Double>? {
        val a = Extract.double(p, first) ?: return null
        return Extract.double(p, second)?.let { a to it }
    }

    /** The top-level `[KEY=value]` tags of [p], in order. */
    private fun tags(p: String): List<Pair<String, String>> =
        TAG.findAll(p).map { it.groupValues[1].trim() to it.groupValues[2].trim() }.toList()

    /**
     * This never fails. Text marks default to "" and number marks to 0.
     */
    private fun parseStatus(p: String): Status {
        fun t(mark: String) = Extract.data(p, mark)?.trim().orEmpty()
        // Numbers are parsed as Double and then truncated by toInt, so "SIGNAL=67.8" gives 67 and
        // "PORT=5000" gives 5000.
        fun i(mark: String) = Extract.double(p, mark)?.toInt() ?: 0
        return Status(
            deviceCode = t("DEVICE CODE"), siteCode = t("SITE CODE"), version = t("VERSION"),
            localIp = t("LOCAL IP"), port = i("PORT"), signalPercent = i("SIGNAL"), clock = t("CLOCK"),
            power = t("POWER"), records = i("RECORDS"), vendorCode = t("VENDOR CODE"),
            applicationCode = i("APPLICATION CODE"), apn = t("APN"),
        )
    }

    /** Nested tags: `[PULSE1=[COUNT=..][WEIGHT=..][UNITS=..]]`, `[LOOP=[CURRENT=..]…]`; a missing tag is null. */
    private fun parseIo(p: String): IoStatus {
        // Looks up the outer tag first and then the mark inside its value; a miss at either level
        // gives null.
        fun part(tag: String, mark: String) = Extract.data(p, tag)?.let { Extract.data(it, mark)?.trim() }
        // A missing loop tag gives a null LoopStatus. Inside a loop that is present, missing
        // numbers default to 0.0 and missing text to "".
        fun loop(tag: String) = Extract.data(p, tag)?.let {
            LoopStatus(
                current = Extract.double(it, "CURRENT") ?: 0.0, low = Extract.double(it, "LOW") ?: 0.0,
                high = Extract.double(it, "HIGH") ?: 0.0, units = Extract.data(it, "UNITS")?.trim().orEmpty(),
                alarm = Extract.data(it, "ALARM")?.trim().orEmpty(),
            )
        }
        return IoStatus(
            voltage = Extract.double(p, "VOLTAGE"),
            pulse1Count = part("PULSE1", "COUNT")?.toLongOrNull(), pulse1Weight = part("PULSE1", "WEIGHT")?.toDoubleOrNull(),
            pulse1Units = part("PULSE1", "UNITS"),
            pulse2Count = part("PULSE2", "COUNT")?.toLongOrNull(), pulse2Weight = part("PULSE2", "WEIGHT")?.toDoubleOrNull(),
            pulse2Units = part("PULSE2", "UNITS"),
            pulseCount = part("PULSE", "COUNT")?.toLongOrNull(), pulseWeight = part("PULSE", "WEIGHT")?.toDoubleOrNull(),
            pulseUnits = part("PULSE", "UNITS"),
            loop = loop("LOOP"), loop1 = loop("LOOP1"), loop2 = loop("LOOP2"),
            input = Extract.data(p, "INPUT")?.trim(), output = Extract.data(p, "OUTPUT")?.trim(),
        )
    }

    /**
     * Every Double sent in a command goes through this, so SET values share IoStatus.plain's
     * format.
     */
    private fun num(d: Double) = IoStatus.plain(d)
    /**
     * The switch commands (roaming, NB-IoT scrambling, modem diagnostics) send these two words.
     */
    private fun onOff(on: Boolean) = if (on) "ON" else "OFF"

    /**
     * MASK replaces a password in the logAs text.
     */
    private companion object {
        const val MASK = "****"
        /**
         * A key cannot contain '=' or brackets, and a value cannot contain brackets. "[ADC1= 3.2
         * ][ADC2=1]" yields ADC1 to 3.2 and ADC2 to 1 after trimming. A tag whose value holds
         * brackets does not match as a whole, and only the bracket-free tags inside it match.
         */
        val TAG = Regex("""\[([^=\[\]]+)=([^\[\]]*)]""")
    }
}
