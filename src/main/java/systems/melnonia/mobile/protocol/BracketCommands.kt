/*
 * Turns one bracketed text command into a single call on the caller's LoggerCommands, or into a
 * logged sensor test or an unknown-command notice. The command name is cut out of the brackets and
 * upper-cased. It is then tried in a fixed order: the sensor-test table first, then the numbered
 * pulse/loop/generator pattern, then the general table. Arguments are never taken from the
 * normalised name; they are read again from the raw command text through Extract. A missing or
 * unparsable number becomes 0, a missing text becomes empty, and a STATE flag is true only for ON
 * in any case.
 */
package systems.melnonia.mobile.protocol

import systems.melnonia.mobile.device.DeviceType
import systems.melnonia.mobile.model.PowerMode
import systems.melnonia.mobile.protocol.sensors.SensorTests

/**
 * Dispatches a bracketed command (e.g. `[GET STATUS]`) to the matching
 * [LoggerCommands] call.
 *
 * Holds no state of its own — dispatches commands straight onto the caller-owned
 * [LoggerCommands].
 */
object BracketCommands {

    /** Sensor-only bracket commands (handled by [SensorTests], not below). */
    private val sensorTestIds: Map<String, String> = mapOf(
        "GET AQUAMASTER STATUS" to "aquamaster",
        "GET AQUAMASTER 4 ALARMS" to "aquamaster4alarms",
        "GET AQUAMASTER 3 ALARMS" to "aquamaster3alarms",
        "GET WATERMASTER STATUS" to "watermaster",
        "GET BGT SENSOR STATUS" to "bgt",
        "GET AQUAS SENSOR STATUS" to "aquas",
        "GET KROHNE IFC050 STATUS" to "ifc050",
        "GET KROHNE IFC070 STATUS" to "ifc070",
        "GET ROSEMOUNT 8750W STATUS" to "rosemount",
        "GET NAMUR PUSH" to "namur",
        "GET SCR PUSH" to "scr",
        "GET SOIL SENSOR MANUFACTURE" to "bgtsoil",
        "GET SENSECAP SOIL SENSOR" to "sensecap",
        "GET SIEMENS MAG8000" to "mag8000",
        "GET Q&T W803 STATUS" to "qt",
        "GET MICROSENSOR MPM426W STATUS" to "mpm426w",
        "SET PROMAG W800 REGISTERS" to "promagRegisters",
        "GET PROMAG W800 STATUS" to "promag",
        "GET TSONIC T3-1 STATUS" to "tsonic",
        "GET ECO ENCODER PUSH" to "eco",
        "GET SONICO PUSH" to "sonico",
    )

    /**
     * Runs a single bracket command. Sensor tests log their command and response
     * to [log]; unknown commands are logged there as well.
     */
    suspend fun run(client: LoggerCommands, type: DeviceType, command: String, log: (LogEntry) -> Unit) {
        // Takes the text between the first '[' and the next ']', so "  [get status]" becomes "GET
        // STATUS" and anything after the closing bracket is ignored here. With no '[' at all the
        // name is empty, which matches nothing and ends in the unknown-command branch.
        val inner = command.substringAfter('[', "").substringBefore(']').trim().uppercase()

        // Sensor names are checked before the numbered pattern and the general table, and only an
        // exact upper-cased match counts.
        sensorTestIds[inner]?.let { id ->
            val test = SensorTests.all.firstOrNull { it.id == id } ?: return
            // Logs the normalised name in brackets rather than the raw text, so "[get bgt sensor
            // status]" is logged as "[GET BGT SENSOR STATUS]".
            log(LogEntry(LogEntry.Kind.COMMAND, "[$inner]"))
            // Only these sensor tests write their result to the log. Calls from the tables below
            // log nothing in this method.
            when (val o = test.run(client)) {
                is LoggerCommands.Outcome.Ok -> {
                    // Each key/value element of the result becomes one bracket pair with the key
                    // upper-cased and the value left as it is. For example, the pairs ("flow", 3)
                    // and ("unit", "m3") give "[FLOW=3][UNIT=m3]", and an empty result logs an
                    // empty response.
                    log(LogEntry(LogEntry.Kind.RESPONSE, o.value.joinToString("") { (key, value) -> "[${key.uppercase()}=$value]" }))
                }
                is LoggerCommands.Outcome.Failed -> log(LogEntry(LogEntry.Kind.RESPONSE, "[ERROR]"))
            }
            // Without this return, a sensor command would go on to the general table, find no
            // entry there and be logged as unknown as well.
            return
        }

        // GET|SET (PULSE|LOOP|GENERATOR)(1|2)? — a per-counter (or per-loop)
        // option/parameter command. Unhandled features fall through to the
        // table below.
        regexMatch(PER_COUNTER_REGEX, inner)?.let { (op, kind, number, feature) ->
            if (dispatchPerCounter(client, op, kind, number, feature, command)) return
        }

        // Arguments are read from the raw command text.
        when (inner) {
            "PING" -> client.ping()
            "DIRECT COMMAND" -> client.direct(arg(command, "COMMAND"))
            "CONFIGURE BLUETOOTH" -> client.configureBluetooth()
            "GET DEVICE TYPE" -> client.getDeviceType()
            "GET DEVICE CODE" -> client.getDeviceCode()
            "GET SERIAL NUMBER" -> client.getSerialNumber()
            "GET SITE CODE" -> client.getSiteCode()
            "GET APPLICATION CODE" -> client.getApplicationCode()
            "GET DESCRIPTION" -> client.getDescription()
            "GET IO STATUS" -> client.getIoStatus()
            "GET CONFIGURATION DATA" -> client.getConfigurationData()
            "GET POWER MODE" -> client.getPowerMode()
            "SET POWER MODE" -> client.setPowerMode(PowerMode.fromWire(arg(command, "MODE")))
            "GET POWER THRESHOLD" -> client.getPowerThreshold()
            "SET POWER THRESHOLD" -> client.setPowerThreshold(num(command, "VOLTAGE"))
            "SET SERIAL NUMBER" -> client.setSerialNumber(arg(command, "NUMBER"))
            "SET SITE CODE" -> client.setSiteCode(arg(command, "CODE"))
            "SET DEVICE CODE" -> client.setDeviceCode(arg(command, "CODE"))
            "SET VENDOR CODE" -> client.setVendorCode(arg(command, "CODE"))
            "SET APPLICATION CODE" -> client.setApplicationCode(int(command, "CODE"))
            "SET DESCRIPTION" -> client.setDescription(arg(command, "DESCRIPTION"))
            "SET CONFIGURATION DATA" -> client.setConfigurationData(arg(command, "DATA"))
            "GET DATALOG SIZE" -> client.getDatalogSize()
            "GET NEXT DATALOG" -> client.getNextDatalog()
            "GET DATALOG PERIOD" -> client.getDatalogPeriod()
            "SET DATALOG PERIOD" -> client.setDatalogPeriod(int(command, "PERIOD"))
            "RESET DATALOG" -> client.resetDatalog()
            "GET CLOCK" -> client.getClock()
            "GET ADC READINGS" -> client.getAdcReadings()
            "GET LATITUDE" -> client.getLatitude()
            "SET LATITUDE" -> client.setLatitude(num(command, "LATITUDE"))
            "GET LONGITUDE" -> client.getLongitude()
            "SET LONGITUDE" -> client.setLongitude(num(command, "LONGITUDE"))
            "GET COMMS TIMEOUT" -> client.getCommsTimeout()
            "SET COMMS TIMEOUT" -> client.setCommsTimeout(int(command, "TIME"))
            "GET ECO TIMEOUT" -> client.getEcoTimeout()
            "SET ECO TIMEOUT" -> client.setEcoTimeout(int(command, "TIME"))
            "GET ECO PUSH" -> client.getEcoPush()
            "GET ECO HOLDOFF" -> client.getEcoHoldoff()
            "SET ECO HOLDOFF" -> client.setEcoHoldoff(int(command, "TIME"))
            "SLEEP" -> client.sleep()
            "WARM START" -> client.warmStart()
            "WAKEUP" -> client.wakeup()
            "HANGUP" -> client.hangup()
            "RESET" -> client.reset()
            "GET NEXT WAKEUP" -> client.getNextWakeup()
            "GET WAKEUP PERIOD" -> client.getWakeupPeriod()
            "SET WAKEUP PERIOD" -> client.setWakeupPeriod(int(command, "PERIOD"))
            "GET STATUS" -> client.getStatus()
            "GET FIRMWARE VERSION" -> client.getFirmwareVersion()
            "GET VENDOR CODE" -> client.getVendorCode()
            "SEND MODEM COMMAND" -> client.sendModemCommand(arg(command, "COMMAND"))
            "SEND MODBUS COMMAND" -> client.sendModbus(int(command, "COMMS"), int(command, "WAIT"), arg(command, "COMMAND"))
            "GET VOLTAGE" -> client.getVoltage()
            "GET WATCHDOG COUNTER" -> client.getWatchdogCounter()
            "CLEAR WATCHDOG COUNTER" -> client.clearWatchdogCounter()
            "GET RESET COUNTER" -> client.getResetCounter()
            "CLEAR RESET COUNTER" -> client.clearResetCounter()
            "GET MODEM RESET COUNTER" -> client.getModemResetCounter()
            "CLEAR MODEM RESET COUNTER" -> client.clearModemResetCounter()
            "GET MAX STARTUP TIME" -> client.getMaxStartup()
            "SET MAX STARTUP TIME" -> client.setMaxStartup(int(command, "TIME"))
            "SET BLUETOOTH PASSWORD" -> client.setBluetoothPassword(arg(command, "PASSWORD"))
            "GET BLUETOOTH SECURITY" -> client.getBluetoothSecurity()
            "ACCESS BLUETOOTH" -> client.accessBluetooth(arg(command, "PASSWORD"))
            "GET PINCODE" -> client.getPincode()
            "SET PINCODE" -> client.setPincode(arg(command, "PINCODE"))
            "GET NBIOT BANDS" -> client.getNbiotBands()
            "SET NBIOT BANDS" -> client.setNbiotBands(arg(command, "BANDS"))
            "GET NBIOT SCRAMBLING" -> client.getNbiotScrambling()
            "SET NBIOT SCRAMBLING" -> client.setNbiotScrambling(arg(command, "STATE").equals("ON", ignoreCase = true))
            "GET APN NAME" -> client.getApnName()
            "SET APN NAME" -> client.setApnName(arg(command, "NAME"))
            "GET APN USERNAME" -> client.getApnUsername()
            "SET APN USERNAME" -> client.setApnUsername(arg(command, "USERNAME"))
            "GET APN PASSWORD" -> client.getApnPassword()
            "SET APN PASSWORD" -> client.setApnPassword(arg(command, "PASSWORD"))
            "GET PRIMARY DNS" -> client.getPrimaryDns()
            "SET PRIMARY DNS" -> client.setPrimaryDns(arg(command, "IP"))
            "GET SECONDARY DNS" -> client.getSecondaryDns()
            "SET SECONDARY DNS" -> client.setSecondaryDns(arg(command, "IP"))
            "GET SERVER PORT" -> client.getServerPort()
            "SET SERVER PORT" -> client.setServerPort(int(command, "PORT"))
            "GET SERVER NAME" -> client.getServerName()
            "SET SERVER NAME" -> client.setServerName(arg(command, "NAME"))
            "GET HEARTBEAT TIME" -> client.getHeartbeatTime()
            "SET HEARTBEAT TIME" -> client.setHeartbeatTime(int(command, "TIME"))
            "GET ROAMING" -> client.getRoaming()
            "SET ROAMING" -> client.setRoaming(arg(command, "STATE").equals("ON", ignoreCase = true))
            "GET SMS SERVICE CENTRE" -> client.getSmsCentre()
            "SET SMS SERVICE CENTRE" -> client.setSmsCentre(arg(command, "TEL NUMBER"))
            "GET MODEM DIAGNOSTICS" -> client.getModemDiagnostics()
            "SET MODEM DIAGNOSTICS" -> client.setModemDiagnostics(arg(command, "STATE").equals("ON", ignoreCase = true))
            else -> {
                // The unknown case logs the raw command as typed, not the normalised name, so the
                // log shows what the caller actually sent.
                log(LogEntry(LogEntry.Kind.COMMAND, command))
                // This is the only response the dispatcher writes for non-sensor commands.
                log(LogEntry(LogEntry.Kind.RESPONSE, "[UNKNOWN COMMAND]"))
            }
        }
    }

    /** `GET|SET (PULSE|LOOP|GENERATOR)(1|2)? <feature>`; the number may be absent. */
    private val PER_COUNTER_REGEX = Regex("^(GET|SET) (PULSE|LOOP|GENERATOR)(1|2)? (.+)$")

    /**
     * Holds the four capture groups in the order that run's destructuring (op, kind, number,
     * feature) expects, so reordering the fields would shift every value. number is an empty
     * string when the optional digit is absent.
     */
    private data class PerCounter(
        val op: String,
        val kind: String,
        val number: String,
        val feature: String,
    )

    /**
     * Turns a pattern match into a PerCounter, or null when the name does not fit the pattern.
     */
    private fun regexMatch(re: Regex, input: String): PerCounter? {
        // The pattern is anchored at both ends, so find only succeeds on a whole-name match. "GET
        // PULSE3 COUNTER" fails because a space must follow PULSE or the digit, and it then falls
        // through to the general table.
        val m = re.find(input) ?: return null
        // Unmatched optional groups come back as empty strings in groupValues. For example, "SET
        // LOOP2 HIGH ALARM" gives SET, LOOP, "2", "HIGH ALARM", while "GET LOOP CURRENT" gives
        // GET, LOOP, "", "CURRENT".
        return PerCounter(
            op = m.groupValues[1],
            kind = m.groupValues[2],
            number = m.groupValues[3],
            feature = m.groupValues[4],
        )
    }

    /** Runs a per-counter command; returns false when the feature isn't known. */
    private suspend fun dispatchPerCounter(
        client: LoggerCommands,
        op: String,
        kind: String,
        number: String,
        feature: String,
        command: String,
    ): Boolean {
        // The key is rebuilt without the number, so PULSE, PULSE1 and PULSE2 share one branch and
        // the number is passed on unchanged. For example, "SET PULSE1 WEIGHT" matches "SET PULSE
        // WEIGHT" with number "1". For COUNT, the double is truncated toward zero by toLong, so
        // 12.9 is sent as 12.
        when ("$op $kind $feature") {
            "GET PULSE COUNTER" -> client.getPulseCounter(number)
            "SET PULSE COUNTER" -> client.setPulseCounter(number, num(command, "COUNT").toLong())
            "GET PULSE WEIGHT" -> client.getPulseWeight(number)
            "SET PULSE WEIGHT" -> client.setPulseWeight(number, num(command, "WEIGHT"))
            "GET PULSE UNITS" -> client.getPulseUnits(number)
            "SET PULSE UNITS" -> client.setPulseUnits(number, arg(command, "UNITS"))
            "GET LOOP LOW" -> client.getLoopLow(number)
            "SET LOOP LOW" -> client.setLoopLow(number, num(command, "VALUE"))
            "GET LOOP HIGH" -> client.getLoopHigh(number)
            "SET LOOP HIGH" -> client.setLoopHigh(number, num(command, "VALUE"))
            "GET LOOP UNITS" -> client.getLoopUnits(number)
            "SET LOOP UNITS" -> client.setLoopUnits(number, arg(command, "UNITS"))
            "GET LOOP CURRENT" -> client.getLoopCurrent(number)
            "GET LOOP HIGH ALARM" -> client.getLoopHighAlarm(number)
            "SET LOOP HIGH ALARM" -> client.setLoopHighAlarm(number, num(command, "ALARM"), num(command, "HYSTERESIS"))
            "GET LOOP LOW ALARM" -> client.getLoopLowAlarm(number)
            "SET LOOP LOW ALARM" -> client.setLoopLowAlarm(number, num(command, "ALARM"), num(command, "HYSTERESIS"))
            "GET GENERATOR MODE" -> client.getGeneratorMode(number)
            "SET GENERATOR MODE" -> client.setGeneratorMode(number, arg(command, "MODE"))
            "GET GENERATOR DELAY" -> client.getGeneratorDelay(number)
            "SET GENERATOR DELAY" -> client.setGeneratorDelay(number, num(command, "TIME"))
            else -> return false
        }
        // Returning true tells run the command was sent. A false result lets run reach the general
        // table. No entry there starts with GET or SET followed by PULSE, LOOP or GENERATOR, so
        // such a command ends in the unknown-command branch.
        return true
    }

    /** The trimmed value for [mark] in [command]; empty when absent. */
    private fun arg(command: String, mark: String): String =
        Extract.data(command, mark).orEmpty().trim()

    /** The number for [mark]; 0 when absent or not a number. */
    private fun num(command: String, mark: String): Double =
        arg(command, mark).toDoubleOrNull() ?: 0.0

    /**
     * Parses strictly as an integer, so "30.5", "abc" or an absent value all become 0. That 0 is
     * passed to the client as a real setting; for example, "[SET COMMS TIMEOUT]" with no TIME
     * sends a timeout of 0.
     */
    private fun int(command: String, mark: String): Int =
        arg(command, mark).toIntOrNull() ?: 0
}
