/*
 * Declares each logger setup field as a FieldSpec. A FieldSpec loads the field's text from a
 * LoggerSetup, checks typed text, sends it through LoggerCommands and folds it into a copied
 * LoggerSetup. The fields sit in one list, `all`, in display order. forSection picks the fields of
 * one section that apply to a DeviceType, and byKey finds a field by its key. pulseFields and
 * loopFields build the pulse and loop inputs from a key prefix and a wire id, so every input of a
 * kind follows the same rules. Several fields read sibling values from the SaveContext by key, so
 * those keys must stay in step with the prefixes.
 */
package systems.melnonia.mobile.device

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round
import systems.melnonia.mobile.model.IoStatus
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.model.PowerMode
import systems.melnonia.mobile.model.PulseSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/** The logger setup fields: how each one is shown, checked, written to the
 *  device and applied to the stored setup. */
object SetupFields {

    // Which devices a field applies to.

    private val nimbus: (DeviceType) -> Boolean = { it.family == Family.NIMBUS }
    /**
     * The exact complement of nimbus, so each device type gets either the NB-IoT fields or the DNS
     * and SMS fields, never both.
     */
    private val gsm: (DeviceType) -> Boolean = { it.family != Family.NIMBUS }
    /**
     * The pulse1 and pulse2 fields use this, so a LOOP device shows two pulse inputs beside its
     * loop.
     */
    private val pulseInputs: (DeviceType) -> Boolean = { it.input == InputKind.PULSE || it.input == InputKind.LOOP }
    /**
     * Only PULSE devices get the ECO timeout and holdoff fields.
     */
    private val pulseOnly: (DeviceType) -> Boolean = { it.input == InputKind.PULSE }
    /**
     * LOOP and MODBUS inputs share the single loop section, which is written with the empty wire
     * id.
     */
    private val singleLoop: (DeviceType) -> Boolean = { it.input == InputKind.LOOP || it.input == InputKind.MODBUS }
    /**
     * Gates both loop1 and loop2, including their alarms, and the single pulse input of a dual
     * loop device.
     */
    private val dualLoop: (DeviceType) -> Boolean = { it.input == InputKind.DUAL_LOOP }
    /**
     * The same devices as singleLoop, minus the STRATUS family, which gets loop range, units and
     * generator fields but no alarm fields.
     */
    private val loopAlarms: (DeviceType) -> Boolean = { singleLoop(it) && it.family != Family.STRATUS }

    // Validators.

    private val decimal: (String, SaveContext) -> String? = { v, _ ->
        if (v.trim().toDoubleOrNull() == null) "Enter a number" else null
    }

    private val IPV4 = Regex("^(\\d{1,3})(\\.\\d{1,3}){3}$")

    /**
     * A blank value passes, so either DNS server can be left unset.
     */
    private val ipOrBlank: (String, SaveContext) -> String? = { v, _ ->
        if (v.trim().isEmpty() || IPV4.matches(v.trim())) null else "IP address like 8.8.8.8, or blank"
    }

    /** 24V generator modes for a single loop input; Modbus inputs also get MODBUS. */
    private val singleLoopModes: (DeviceType) -> List<Choice> = { t ->
        buildList {
            // The first value of each Choice is what setGeneratorMode receives; ON is greyed out
            // by the generatorMode field unless the form's power mode is mains.
            add(Choice("OFF", "Off"))
            add(Choice("ON", "On (needs external 12V power)"))
            add(Choice("LOOP", "Loop: Power a loop device"))
            // MODBUS is offered only to Modbus inputs; a plain LOOP input gets just the first
            // three modes.
            if (t.input == InputKind.MODBUS)
                add(Choice("MODBUS", "Modbus: Power a Modbus device"))
        }
    }

    /** 24V generator modes for a dual loop input. */
    private val dualLoopModes: (DeviceType) -> List<Choice> = {
        listOf(
            Choice("OFF", "Off"),
            Choice("ON", "On (needs external 12V power)"),
            Choice("PULSE", "Pulse: power the sensor for each reading"),
        )
    }

    /** Every setup field, in display order. */
    val all: List<FieldSpec> = listOf(

        // ==================== General
        FieldSpec(
            key = "vendorCode", label = "Database code", section = Section.GENERAL,
            kind = FieldKind.TEXT, hint = "Database link", maxLength = 10,
            load = { it.vendorCode }, validate = maxLen(10),
            send = { c, v, _ -> c.setVendorCode(v.trim()) },
            apply = { s, v, _ -> s.copy(vendorCode = v.trim()) },
        ),
        FieldSpec(
            key = "description", label = "Description", section = Section.GENERAL,
            kind = FieldKind.TEXT, maxLength = 50,
            load = { it.description }, validate = maxLen(50),
            send = { c, v, _ -> c.setDescription(v.trim()) },
            apply = { s, v, _ -> s.copy(description = v.trim()) },
        ),
        FieldSpec(
            key = "applicationCode", label = "Application type", section = Section.GENERAL,
            kind = FieldKind.APP_TYPE,
            load = { it.applicationCode.toString() },
            validate = { v, _ -> if (v.toIntOrNull() == null) "Choose an application type" else null },
            send = { c, v, _ -> c.setApplicationCode(v.toInt()) },
            apply = { s, v, _ -> s.copy(applicationCode = v.toInt()) },
        ),
        FieldSpec(
            key = "latitude", label = "Position latitude", section = Section.GENERAL,
            kind = FieldKind.DECIMAL, hint = "Decimal degrees, south negative",
            load = { it.latitude.plain() }, validate = decimalRange(-90.0, 90.0),
            send = { c, v, _ -> c.setLatitude(v.trim().toDouble()) },
            apply = { s, v, _ -> s.copy(latitude = v.trim().toDouble()) },
        ),
        FieldSpec(
            key = "longitude", label = "Position longitude", section = Section.GENERAL,
            kind = FieldKind.DECIMAL, hint = "Decimal degrees, west negative",
            load = { it.longitude.plain() }, validate = decimalRange(-180.0, 180.0),
            send = { c, v, _ -> c.setLongitude(v.trim().toDouble()) },
            apply = { s, v, _ -> s.copy(longitude = v.trim().toDouble()) },
        ),
        FieldSpec(
            key = "wakeupPeriod", label = "Wakeup period", section = Section.GENERAL,
            kind = FieldKind.NUMBER, hint = "Minutes between connections to the server",
            load = { it.wakeupPeriod.toString() }, validate = intRange(0, 20160),
            send = { c, v, _ -> c.setWakeupPeriod(v.trim().toInt()) },
            apply = { s, v, _ -> s.copy(wakeupPeriod = v.trim().toInt()) },
        ),
        FieldSpec(
            key = "datalogPeriod", label = "Datalog period", section = Section.GENERAL,
            kind = FieldKind.NUMBER, hint = "Minutes between stored readings",
            load = { it.datalogPeriod.toString() }, validate = intRange(0, 10080),
            send = { c, v, _ -> c.setDatalogPeriod(v.trim().toInt()) },
            apply = { s, v, _ -> s.copy(datalogPeriod = v.trim().toInt()) },
        ),
        FieldSpec(
            // Sets the power mode; switching to a battery mode also turns off
            // any 24V generator that is ON.
            key = "powerMode", label = "Power source", section = Section.GENERAL,
            kind = FieldKind.POWER_MODE,
            load = { it.powerMode.wire },
            send = { c, v, ctx ->
                val mode = PowerMode.fromWire(v)
                val outcome = c.setPowerMode(mode)
                if (outcome.isOk &&
                    mode != PowerMode.MAINS
                ) {
                    // The generator modes are read from ctx.setup, not from the draft values on
                    // the form. The result returned to the caller is the outcome of setPowerMode.
                    // The outcomes of these extra generator writes are not returned.
                    val setup = ctx.setup
                    // LOOP and MODBUS devices have the one unnumbered loop, whose wire id is the
                    // empty string.
                    if (ctx.type.input in setOf(InputKind.LOOP, InputKind.MODBUS) &&
                        setup.loop.generatorMode == "ON"
                    )
                        // The empty wire id matches the wire passed to loopFields for the single
                        // "loop" section.
                        c.setGeneratorMode("", "OFF")
                    // A dual loop device has two generators, and each one that is ON is switched
                    // off on its own wire, "1" or "2".
                    if (ctx.type.input == InputKind.DUAL_LOOP) {
                        if (setup.loop1.generatorMode == "ON")
                            c.setGeneratorMode("1", "OFF")
                        if (setup.loop2.generatorMode == "ON")
                            c.setGeneratorMode("2", "OFF")
                    }
                }
                outcome
            },
            apply = { s, v, _ ->
                val mode = PowerMode.fromWire(v)
                if (mode == PowerMode.MAINS) s.copy(powerMode = mode) else
                    s.copy(
                        powerMode = mode,
                        loop = if (s.loop.generatorMode == "ON")
                            s.loop.copy(generatorMode = "OFF") else s.loop,
                        loop1 = if (s.loop1.generatorMode == "ON")
                            s.loop1.copy(generatorMode = "OFF") else s.loop1,
                        loop2 = if (s.loop2.generatorMode == "ON")
                            s.loop2.copy(generatorMode = "OFF") else s.loop2,
                    )
            },
        ),
        FieldSpec(
            key = "userConfigurationData", label = "User configuration data",
            section = Section.GENERAL, kind = FieldKind.MULTILINE,
            hint = "Up to 220 characters", maxLength = 220,
            load = { it.userConfigurationData }, validate = maxLen(220),
            send = { c, v, _ -> c.setConfigurationData(v.trim()) },
            apply = { s, v, _ -> s.copy(userConfigurationData = v.trim()) },
        ),

        // ==================== Communications
        FieldSpec(
            key = "apnName", label = "APN name", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, maxLength = 40,
            load = { it.apnName }, validate = maxLen(40),
            send = { c, v, _ -> c.setApnName(v.trim()) },
            apply = { s, v, _ -> s.copy(apnName = v.trim()) },
        ),
        FieldSpec(
            key = "apnUsername", label = "APN username", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, maxLength = 40,
            load = { it.apnUsername }, validate = maxLen(40),
            send = { c, v, _ -> c.setApnUsername(v.trim()) },
            apply = { s, v, _ -> s.copy(apnUsername = v.trim()) },
        ),
        FieldSpec(
            key = "apnPassword", label = "APN password", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, maxLength = 20,
            load = { it.apnPassword }, validate = maxLen(20),
            send = { c, v, _ -> c.setApnPassword(v.trim()) },
            apply = { s, v, _ -> s.copy(apnPassword = v.trim()) },
        ),
        FieldSpec(
            key = "pincode", label = "SIM PIN code", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, maxLength = 8,
            load = { it.pincode }, validate = maxLen(8),
            send = { c, v, _ -> c.setPincode(v.trim()) },
            apply = { s, v, _ -> s.copy(pincode = v.trim()) },
        ),
        FieldSpec(
            key = "serverName", label = "Server name or IP", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, maxLength = 40,
            load = { it.serverName }, validate = maxLen(40),
            send = { c, v, _ -> c.setServerName(v.trim()) },
            apply = { s, v, _ -> s.copy(serverName = v.trim()) },
        ),
        FieldSpec(
            key = "serverPort", label = "Server port", section = Section.COMMUNICATIONS,
            kind = FieldKind.NUMBER,
            load = { it.serverPort.toString() }, validate = intRange(1, 65535),
            send = { c, v, _ -> c.setServerPort(v.trim().toInt()) },
            apply = { s, v, _ -> s.copy(serverPort = v.trim().toInt()) },
        ),
        FieldSpec(
            key = "nbiotBands", label = "NB-IoT bands", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, hint = "0 = all bands", maxLength = 20,
            load = { it.nbiotBands }, validate = maxLen(20),
            applies = nimbus,
            send = { c, v, _ -> c.setNbiotBands(v.trim()) },
            apply = { s, v, _ -> s.copy(nbiotBands = v.trim()) },
        ),
        FieldSpec(
            key = "nbiotScrambling", label = "NB-IoT scrambling algorithm",
            section = Section.COMMUNICATIONS, kind = FieldKind.SWITCH,
            load = { it.nbiotScrambling.onOff() },
            applies = nimbus,
            send = { c, v, _ -> c.setNbiotScrambling(v == "ON") },
            apply = { s, v, _ -> s.copy(nbiotScrambling = v == "ON") },
        ),
        FieldSpec(
            key = "primaryDns", label = "Primary DNS", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, hint = "Usually 8.8.8.8", maxLength = 15,
            load = { it.primaryDns }, validate = ipOrBlank,
            applies = gsm,
            send = { c, v, _ -> c.setPrimaryDns(v.trim()) },
            apply = { s, v, _ -> s.copy(primaryDns = v.trim()) },
        ),
        FieldSpec(
            key = "secondaryDns", label = "Secondary DNS", section = Section.COMMUNICATIONS,
            kind = FieldKind.TEXT, hint = "Usually 8.8.4.4", maxLength = 15,
            load = { it.secondaryDns }, validate = ipOrBlank,
            applies = gsm,
            send = { c, v, _ -> c.setSecondaryDns(v.trim()) },
            apply = { s, v, _ -> s.copy(secondaryDns = v.trim()) },
        ),
        FieldSpec(
            key = "smsCentre", label = "SMS service centre",
            section = Section.COMMUNICATIONS, kind = FieldKind.TEXT, maxLength = 20,
            load = { it.smsCentre }, validate = maxLen(20),
            applies = gsm,
            send = { c, v, _ -> c.setSmsCentre(v.trim()) },
            apply = { s, v, _ -> s.copy(smsCentre = v.trim()) },
        ),
        FieldSpec(
            key = "roaming", label = "Data roaming", section = Section.COMMUNICATIONS,
            kind = FieldKind.SWITCH,
            load = { it.roaming.onOff() },
            send = { c, v, _ -> c.setRoaming(v == "ON") },
            apply = { s, v, _ -> s.copy(roaming = v == "ON") },
        ),
        FieldSpec(
            key = "modemDiagnostics", label = "Modem diagnostics",
            section = Section.COMMUNICATIONS, kind = FieldKind.SWITCH,
            load = { it.modemDiagnostics.onOff() },
            send = { c, v, _ -> c.setModemDiagnostics(v == "ON") },
            apply = { s, v, _ -> s.copy(modemDiagnostics = v == "ON") },
        ),

        // ==================== Pulse inputs
        *pulseFields("pulse1", "1", "Pulse 1", LoggerSetup::pulse1, { s, p -> s.copy(pulse1 = p) }, pulseInputs).toTypedArray(),
        *pulseFields("pulse2", "2", "Pulse 2", LoggerSetup::pulse2, { s, p -> s.copy(pulse2 = p) }, pulseInputs).toTypedArray(),
        *pulseFields("pulse", "", "Pulse", LoggerSetup::pulse, { s, p -> s.copy(pulse = p) }, dualLoop).toTypedArray(),
        FieldSpec(
            key = "ecoTimeout", label = "ECO timeout", section = Section.PULSE,
            kind = FieldKind.NUMBER, hint = "Seconds, 1 to 15",
            load = { it.ecoTimeout.toString() }, validate = intRange(1, 15),
            applies = pulseOnly,
            send = { c, v, _ -> c.setEcoTimeout(v.trim().toInt()) },
            apply = { s, v, _ -> s.copy(ecoTimeout = v.trim().toInt()) },
        ),
        FieldSpec(
            key = "ecoHoldoff", label = "ECO holdoff", section = Section.PULSE,
            kind = FieldKind.NUMBER, hint = "Seconds, 1 to 8",
            load = { it.ecoHoldoff.toString() }, validate = intRange(1, 8),
            applies = pulseOnly,
            send = { c, v, _ -> c.setEcoHoldoff(v.trim().toInt()) },
            apply = { s, v, _ -> s.copy(ecoHoldoff = v.trim().toInt()) },
        ),

        // ==================== Loop inputs
        *loopFields(
            Section.LOOP, "loop", "", LoggerSetup::loop, { s, l -> s.copy(loop = l) },
            singleLoop, loopAlarms, singleLoopModes,
        ).toTypedArray(),
        *loopFields(
            Section.LOOP1, "loop1", "1", LoggerSetup::loop1, { s, l -> s.copy(loop1 = l) },
            dualLoop, dualLoop, dualLoopModes,
        ).toTypedArray(),
        *loopFields(
            Section.LOOP2, "loop2", "2", LoggerSetup::loop2, { s, l -> s.copy(loop2 = l) },
            dualLoop, dualLoop, dualLoopModes,
        ).toTypedArray(),
    )

    /** The section title, worded for the device's pulse inputs. */
    fun title(section: Section, type: DeviceType): String = when {
        // A dual loop device has only the one "pulse" input, so the title is singular.
        section == Section.PULSE && type.input == InputKind.DUAL_LOOP -> "Pulse input"
        // Only PULSE devices also get the ECO fields, which the title names. LOOP devices, which
        // still show pulse1 and pulse2, fall through to the section's own title.
        section == Section.PULSE && type.input == InputKind.PULSE -> "Pulse inputs and ECO interface"
        else -> section.title
    }

    /** Weight, units and reading of one pulse input. A new weight recomputes the
     *  stored pulse count from the reading on the form, so the shown total stays. */
    private fun pulseFields(
        keyPrefix: String, wire: String, label: String,
        get: (LoggerSetup) -> PulseSetup,
        set: (LoggerSetup, PulseSetup) -> LoggerSetup,
        applies: (DeviceType) -> Boolean,
    ): List<FieldSpec> {
        // The reading and weight keys are also looked up with ctx.double by the other field's
        // closures. The weight's apply reads the form reading, and the reading's apply reads the
        // form weight. Changing either naming scheme breaks that link.
        val reading = "$keyPrefix.reading"
        val weight = "$keyPrefix.weight"
        val units = "$keyPrefix.units"
        return listOf(
            FieldSpec(
                key = weight, label = "$label weight", section = Section.PULSE,
                kind = FieldKind.DECIMAL, hint = "Units per pulse",
                applies = applies,
                load = { get(it).weight.plain() },
                validate = { v, _ ->
                    val d = v.trim().toDoubleOrNull()
                    if (d != null && !(d <= 0.0)) null else "Weight must be more than 0"
                },
                send = { c, v, ctx ->
                    pulseWeightField(wire, reading, c, v, ctx)
                },
                apply = { s, v, ctx ->
                    val value = v.trim().toDouble()
                    set(s, get(s).copy(count = pulsesOf(ctx.double(reading), value), weight = value))
                },
            ),
            FieldSpec(
                key = units, label = "$label units", section = Section.PULSE,
                kind = FieldKind.TEXT, maxLength = 10,
                applies = applies,
                load = { get(it).units }, validate = maxLen(10),
                send = { c, v, _ -> c.setPulseUnits(wire, v.trim()) },
                apply = { s, v, _ -> set(s, get(s).copy(units = v.trim())) },
            ),
            FieldSpec(
                key = reading, label = "$label reading", section = Section.PULSE,
                kind = FieldKind.DECIMAL,
                hint = "Current totaliser value in the units above",
                applies = applies,
                load = { IoStatus.formatReading(get(it).reading, get(it).weight) },
                validate = { v, _ ->
                    val d = v.trim().toDoubleOrNull()
                    if (d != null && !(d < 0.0)) null else "Enter a number of 0 or more"
                },
                send = { c, v, ctx -> pulseCounterField(wire, weight, c, v, ctx) },
                apply = { s, v, ctx ->
                    val value = pulsesOf(v.trim().toDouble(), ctx.double(weight).weightOf())
                    set(s, get(s).copy(count = value))
                },
            ),
        )
    }

    /** A weight of zero or less counts as 1, so the reading never divides by zero. */
    private fun Double.weightOf(): Double = if (this <= 0.0) 1.0 else this

    /** The form's pulse weight under [key], a weight of zero or less counting as 1. */
    internal fun pulseWeightOf(key: String, ctx: SaveContext): Double = ctx.double(key).weightOf()

    /** floor(reading / weight) pulses; a quotient within float noise of a whole number is that
     *  number (0.3 / 0.1 is 2.9999999999999996 in doubles, and is 3 pulses). */
    internal fun pulsesOf(reading: Double, weight: Double): Long {
        // Both inputs arrive validated: the reading is 0 or more and the weight is more than 0, or
        // forced to 1 by weightOf. So q is not negative here.
        val q = reading / weight
        // kotlin.math.round rounds halves to even, so 2.5 gives 2.0. That difference of 0.5 is
        // outside the tolerance, so floor still applies.
        val whole = round(q)
        // The tolerance is 1e-9 for quotients up to 1 and 1e-9 times q above that. Worked numbers:
        // 0.3 / 0.1 gives 2.9999999999999996, whose gap of 4e-16 to 3.0 is within tolerance, so
        // the result is 3. A quotient of 7.5 has a gap of 0.5 to its rounded value, so it floors
        // to 7.
        return (if (abs(q - whole) <= 1e-9 * maxOf(1.0, abs(q))) whole else floor(q)).toLong()
    }

    /** Fields of one 4-20 mA loop input: range, units, high and low alarms and
     *  the 24V generator. */
    @Suppress("LongParameterList")
    private fun loopFields(
        section: Section, keyPrefix: String, wire: String,
        get: (LoggerSetup) -> LoopSetup,
        set: (LoggerSetup, LoopSetup) -> LoggerSetup,
        applies: (DeviceType) -> Boolean,
        alarms: (DeviceType) -> Boolean,
        modes: (DeviceType) -> List<Choice>,
    ): List<FieldSpec> {
        // Every key is the prefix plus a suffix, so loop, loop1 and loop2 never collide in byKey
        // or in the draft.
        val low = "$keyPrefix.low"
        val high = "$keyPrefix.high"
        val units = "$keyPrefix.units"
        val highOn = "$keyPrefix.highAlarmOn"
        val highAlarm = "$keyPrefix.highAlarm"
        val highHyst = "$keyPrefix.highHyst"
        val lowOn = "$keyPrefix.lowAlarmOn"
        val lowAlarm = "$keyPrefix.lowAlarm"
        val lowHyst = "$keyPrefix.lowHyst"
        val generatorMode = "$keyPrefix.generatorMode"
        val generatorDelay = "$keyPrefix.generatorDelay"
        // The two group keys are not fields themselves. They only tag the switch, point and
        // hysteresis of one alarm with a shared sendGroup.
        val highGroup = "$keyPrefix.highAlarmGroup"
        val lowGroup = "$keyPrefix.lowAlarmGroup"

        // Blank is accepted because a switched-off alarm loads as "" and switching it off clears
        // both values to "".
        val optionalNumber: (String, SaveContext) -> String? = { v, _ ->
            if (v.isNotBlank() && v.trim().toDoubleOrNull() == null) "Enter a number" else null
        }

        // True while the 4 mA or 20 mA reading has unsaved changes.
        fun rangeDirty(ctx: SaveContext): Boolean =
            ctx.draft.containsKey(low) || ctx.draft.containsKey(high)

        // Stores the milliamp point and hysteresis of the high or low alarm.
        fun alarmSetter(high20: Boolean): (LoggerSetup, String, SaveContext) -> LoggerSetup = { s, _, ctx ->
            val (ma, hystMa) = alarmMa(low, high, highOn, lowOn, highAlarm, highHyst, lowAlarm, lowHyst, ctx, high20)
            val loop = get(s)
            set(
                s,
                if (high20) loop.copy(highAlarmMa = ma, highHystMa = hystMa)
                else loop.copy(lowAlarmMa = ma, lowHystMa = hystMa),
            )
        }

        // Writes the milliamp point and hysteresis of the high or low alarm to the device.
        fun alarmWriter(high20: Boolean): suspend (LoggerCommands, String, SaveContext) -> LoggerCommands.Outcome<*> =
            { c, _, ctx ->
                val (ma, hystMa) = alarmMa(low, high, highOn, lowOn, highAlarm, highHyst, lowAlarm, lowHyst, ctx, high20)
                if (high20) c.setLoopHighAlarm(wire, ma, hystMa) else c.setLoopLowAlarm(wire, ma, hystMa)
            }

        // Range fields come first so the alarm defaults and the milliamp conversion below can read
        // them from the form.
        return listOf(
            FieldSpec(
                key = low, label = "Reading at 4 mA", section = section,
                kind = FieldKind.DECIMAL,
                applies = applies,
                load = { get(it).low.plain() }, validate = decimal,
                send = { c, v, ctx -> loopLowField(wire, c, v, ctx) },
                apply = { s, v, _ -> set(s, get(s).copy(low = v.trim().toDouble())) },
            ),
            FieldSpec(
                key = high, label = "Reading at 20 mA", section = section,
                kind = FieldKind.DECIMAL,
                applies = applies,
                load = { get(it).high.plain() },
                validate = { v, ctx ->
                    decimal(v, ctx) ?: if (v.trim().toDouble() == ctx.double(low))
                        "Must differ from the 4 mA reading" else null
                },
                send = { c, v, ctx -> loopHighField(wire, c, v, ctx) },
                apply = { s, v, _ -> set(s, get(s).copy(high = v.trim().toDouble())) },
            ),
            FieldSpec(
                key = units, label = "Loop units", section = section,
                kind = FieldKind.TEXT, maxLength = 10,
                applies = applies,
                load = { get(it).units }, validate = maxLen(10),
                send = { c, v, _ -> c.setLoopUnits(wire, v.trim()) },
                apply = { s, v, _ -> set(s, get(s).copy(units = v.trim())) },
            ),
            FieldSpec(
                key = highOn, label = "High alarm", section = section,
                kind = FieldKind.SWITCH, sendGroup = highGroup,
                applies = alarms,
                resendWhen = { rangeDirty(it) && it.on(highOn) },
                // Switching on fills in the readings at 20 mA and 18 mA; switching off clears them.
                onToggle = { on, ctx ->
                    val range = LoopSetup(ctx.double(low), ctx.double(high))
                    if (on) mapOf(
                        highAlarm to range.toEngineering(20.0).eng(),
                        highHyst to range.toEngineering(18.0).eng(),
                    ) else mapOf(highAlarm to "", highHyst to "")
                },
                load = { get(it).highAlarmOn.onOff() },
                send = alarmWriter(true),
                apply = alarmSetter(true),
            ),
            FieldSpec(
                key = highAlarm, label = "High alarm point", section = section,
                kind = FieldKind.DECIMAL, sendGroup = highGroup,
                applies = alarms,
                enabledWhen = { it.on(highOn) },
                load = { get(it).let { l -> if (l.highAlarmOn) l.toEngineering(l.highAlarmMa).eng() else "" } },
                validate = optionalNumber,
                send = alarmWriter(true),
                apply = alarmSetter(true),
            ),
            FieldSpec(
                key = highHyst, label = "High hysteresis", section = section,
                kind = FieldKind.DECIMAL, sendGroup = highGroup,
                hint = "Alarm clears below this reading",
                applies = alarms,
                enabledWhen = { it.on(highOn) },
                load = { get(it).let { l -> if (l.highAlarmOn) l.toEngineering(l.highHystMa).eng() else "" } },
                validate = optionalNumber,
                send = alarmWriter(true),
                apply = alarmSetter(true),
            ),
            FieldSpec(
                key = lowOn, label = "Low alarm", section = section,
                kind = FieldKind.SWITCH, sendGroup = lowGroup,
                applies = alarms,
                resendWhen = { rangeDirty(it) && it.on(lowOn) },
                // Switching on fills in the readings at 4 mA and 6 mA; switching off clears them.
                onToggle = { on, ctx ->
                    val range = LoopSetup(ctx.double(low), ctx.double(high))
                    if (on) mapOf(
                        lowAlarm to range.toEngineering(4.0).eng(),
                        lowHyst to range.toEngineering(6.0).eng(),
                    ) else mapOf(lowAlarm to "", lowHyst to "")
                },
                load = { get(it).lowAlarmOn.onOff() },
                send = alarmWriter(false),
                apply = alarmSetter(false),
            ),
            FieldSpec(
                key = lowAlarm, label = "Low alarm point", section = section,
                kind = FieldKind.DECIMAL, sendGroup = lowGroup,
                applies = alarms,
                enabledWhen = { it.on(lowOn) },
                load = { get(it).let { l -> if (l.lowAlarmOn) l.toEngineering(l.lowAlarmMa).eng() else "" } },
                validate = optionalNumber,
                send = alarmWriter(false),
                apply = alarmSetter(false),
            ),
            FieldSpec(
                key = lowHyst, label = "Low hysteresis", section = section,
                kind = FieldKind.DECIMAL, sendGroup = lowGroup,
                hint = "Alarm clears above this reading",
                applies = alarms,
                enabledWhen = { it.on(lowOn) },
                load = { get(it).let { l -> if (l.lowAlarmOn) l.toEngineering(l.lowHystMa).eng() else "" } },
                validate = optionalNumber,
                send = alarmWriter(false),
                apply = alarmSetter(false),
            ),
            FieldSpec(
                key = generatorMode, label = "24V power generator", section = section,
                kind = FieldKind.CHOICE,
                choices = modes,
                applies = applies,
                // ON is only offered while the logger runs on mains power.
                disabledChoices = { ctx ->
                    if (ctx.value("powerMode") == PowerMode.MAINS.wire) emptySet() else setOf("ON")
                },
                load = { get(it).generatorMode },
                send = { c, v, _ -> c.setGeneratorMode(wire, v) },
                apply = { s, v, _ -> set(s, get(s).copy(generatorMode = v)) },
            ),
            FieldSpec(
                key = generatorDelay, label = "Pulse delay", section = section,
                kind = FieldKind.DECIMAL,
                hint = "Seconds the generator runs before the reading is taken",
                applies = applies,
                // Explicit ON/OFF disables it; any other value enables it.
                enabledWhen = { it.value(generatorMode) !in setOf("OFF", "ON") },
                load = { get(it).generatorDelay.plain() },
                validate = decimalRange(0.0, 10.0),
                send = { c, v, _ -> c.setGeneratorDelay(wire, v.trim().toDouble()) },
                apply = { s, v, _ -> set(s, get(s).copy(generatorDelay = v.trim().toDouble())) },
            ),
        )
    }

    /** The milliamp point and hysteresis of the high or low alarm, taken from the
     *  form values and kept inside the range; (0, 0) while that alarm is off. */
    private fun alarmMa(
        low: String, high: String, highOn: String, lowOn: String,
        highAlarm: String, highHyst: String, lowAlarm: String, lowHyst: String,
        ctx: SaveContext, high20: Boolean,
    ): Pair<Double, Double> {
        // The range comes from the form's 4 mA and 20 mA values, not the stored ones. That is why
        // a dirty range makes the alarm switches resend.
        val lowV = ctx.double(low)
        val highV = ctx.double(high)
        val range = LoopSetup(lowV, highV)
        val highOnV = ctx.on(highOn)
        val lowOnV = ctx.on(lowOn)
        // Turns an engineering value back into milliamps through the range built from the form.
        // alarmSetter and alarmWriter therefore store and send the same figures.
        fun back(value: Double) = range.toMilliamps(value)

        // The alarm point and hysteresis values are local copies. The clamping below changes only
        // what is converted and never edits the form.
        var ha = ctx.double(highAlarm)
        var hh = ctx.double(highHyst)
        var la = ctx.double(lowAlarm)
        var lh = ctx.double(lowHyst)
        // Points outside the range, and hystereses on the wrong side of their
        // point, fall back to the point or the end of the range.
        if (highOnV) {
            // The high point must lie above the 4 mA reading and at most the 20 mA reading. With a
            // range of 0 to 100, a point of 120 or of 0 becomes 100.
            if (ha > highV || ha <= lowV) ha = highV
            // The high hysteresis must lie above the 4 mA reading and at most the point. With a
            // point of 90, a hysteresis of 95 becomes 90.
            if (hh > ha || hh <= lowV) hh = ha
        }
        // The low alarm mirrors the high one. Its point must be at least the 4 mA reading and
        // below the 20 mA reading.
        if (lowOnV) {
            if (la < lowV || la >= highV) la = lowV
            // The low hysteresis must be at least the point and below the 20 mA reading. With a
            // range of 0 to 100 and a point of 10, a hysteresis of 5 becomes 10.
            if (lh < la || lh >= highV) lh = la
        }
        // These checks run only when both alarms are on and their points have already been clamped
        // into the range.
        if (highOnV && lowOnV) {
            // Crossed points fall back to the ends of the range; each hysteresis
            // stays on its own side of the other alarm's point.
            if (ha <= la) { ha = highV; la = lowV }
            // A high hysteresis at or below the low point is pulled up to the high point.
            if (hh <= la) hh = ha
            // Likewise, a low hysteresis at or above the high point is pulled down to the low
            // point.
            if (lh >= ha) lh = la
        }

        // The whole form is clamped on every call, and high20 only picks which pair to return. The
        // high and low fields share this one routine, so each sees the other alarm's values.
        return if (high20) {
            // A switched-off alarm is stored and sent as 0 mA for both the point and the
            // hysteresis.
            if (!highOnV) 0.0 to 0.0
                else back(ha) to back(hh)
        } else {
            if (!lowOnV) 0.0 to 0.0
                else back(la) to back(lh)
        }
    }

    /**
     * Filtering keeps the order of `all`, so a section shows its fields in declaration order.
     */
    fun forSection(section: Section, type: DeviceType): List<FieldSpec> =
        all.filter { it.section == section && it.applies(type) }

    /**
     * Returns null for an unknown key. Keys are unique across `all` because every input uses a
     * distinct prefix.
     */
    fun byKey(key: String): FieldSpec? = all.firstOrNull { it.key == key }

    // Validators.

    private fun intRange(min: Int, max: Int): (String, SaveContext) -> String? = { v, _ ->
        val n = v.trim().toIntOrNull()
        if (n != null && n >= min && n <= max) null else "Whole number from $min to $max"
    }

    /**
     * The message prints both bounds through plain, such as -90 to 90 for latitude. Untrimmed text
     * that does not parse fails here too.
     */
    private fun decimalRange(min: Double, max: Double): (String, SaveContext) -> String? = { v, _ ->
        val d = v.trim().toDoubleOrNull()
        if (d == null || d < min || d > max) "Number from ${min.plain()} to ${max.plain()}" else null
    }

    /**
     * Counts the bytes of the untrimmed value in ISO-8859-1, so leading and trailing spaces count
     * toward the limit even though send and apply trim them.
     */
    private fun maxLen(max: Int): (String, SaveContext) -> String? = { v, _ ->
        if (v.toByteArray(Charsets.ISO_8859_1).size > max) "At most $max characters" else null
    }

    // Formatting.

    private fun Boolean.onOff() = if (this) "ON" else "OFF"

    /**
     * Every decimal shown on the form goes through IoStatus.plain, so form text and validator
     * messages use one format.
     */
    private fun Double.plain() = IoStatus.plain(this)

    private fun Double.divBy(divisor: Double): Double = this / divisor

    /** Engineering value rounded to four decimals. */
    private fun Double.eng(): String {
        // Rounds to four decimals before formatting. For example, 12.345678 becomes 123456.78
        // after scaling, rounds to 123457, and gives 12.3457.
        val v = 10_000.0
        return (round(this * v) / v).plain()
    }

    private fun Double.d2() = String.format(Locale.US, "%.2f", this)

}
