/*
 * Holds the catalogue of logger self-tests and picks out the ones that apply to a board type. Most
 * tests send one fixed Modbus request through the private modbus helper, which calls
 * LoggerCommands.sendModbus. They then slice fields out of the reply frame at fixed offsets and
 * turn them into label/value rows. AquaMaster and IFC070 chain a second request, and when that one
 * fails it adds a "not read" row instead of failing the test. The Namur, SCR, ECO and Sonico tests
 * instead fetch a pushed packet from the logger and parse it here or through MBus. The Modbus,
 * Namur and SCR paths catch decoding exceptions and return Outcome.Failed with a message.
 */
package systems.melnonia.mobile.protocol.sensors

import java.util.Locale
import kotlin.math.pow
import kotlin.math.round
import systems.melnonia.mobile.device.DeviceType
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.Modbus

/*
 * Catalogue of sensor tests.
 *
 * Each test knows which device types it applies to, runs against the logger
 * connection and decodes the reply into labelled values.
 */
object SensorTests {

    /**
     * Boards offered the Modbus meter tests that are not run on a CDS547; modbusAll below is this
     * set plus CDS547.
     */
    private val modbusFull = setOf(
        DeviceType.CDS545, DeviceType.CDS551
    )
    /**
     * Boards offered the Modbus tests shared by all three Modbus board types, such as AquaMaster,
     * WaterMaster, BGT and the Krohne meters.
     */
    private val modbusAll = setOf(
        DeviceType.CDS545, DeviceType.CDS547, DeviceType.CDS551
    )
    /**
     * Boards offered the pushed ECO and Sonico encoder tests instead of Modbus reads.
     */
    private val pulse = setOf(DeviceType.CDS543, DeviceType.CDS549, DeviceType.CDS553)

    /** A fixed number of decimal places. */
    private fun formatDecimals(value: Double, decimals: Int = 3): String =
        "%.${decimals}f".format(java.util.Locale.US, value)

    /** Up to six decimals, with trailing zeros and a trailing point removed. */
    private fun Double.plain(): String =
        String.format(Locale.US, "%.6f", this).trimEnd('0').trimEnd('.').ifEmpty { "0" }

    /**
     * Lists the name of each set bit, with bit i naming names[i], joined with " | "; bits above
     * the end of the list are ignored. Example: value 5 with names A, B, C gives "A | C", and 0
     * gives "None".
     */
    private fun bits(value: Int, names: List<String>): String =
        names.filterIndexed { i, _ -> value and (1 shl i) != 0 }
            .joinToString(" | ").ifEmpty { "None" }

    /** Sends a Modbus command through the logger and decodes the meter's reply. */
    private suspend fun modbus(
        commands: LoggerCommands, modbusComms: Int, wait: Int, cmd: String,
        decode: (Modbus.Frame) -> List<Pair<String, String>>
    ): LoggerCommands.Outcome<List<Pair<String, String>>> {
        // A Failed from sendModbus is passed through unchanged, so the caller sees the link error
        // rather than a decode error.
        return when (val outcome = commands.sendModbus(modbusComms, wait, cmd)) {
            is LoggerCommands.Outcome.Ok -> try {
                // Building the Frame sits inside the try as well, so an exception from
                // Modbus.Frame or from decode both reach the catch below.
                LoggerCommands.Outcome.Ok(decode(Modbus.Frame(outcome.value)))
            } catch (e: Exception) {
                // Any exception, for example a non-hex field passed to toInt(16), is reported as
                // Failed instead of escaping run.
                LoggerCommands.Outcome.Failed("Could not decode the meter reply: ${e.message}")
            }
            is LoggerCommands.Outcome.Failed -> outcome
        }
    }

    /**
     * Every test the app knows about; forType keeps this order when it filters.
     */
    val all: List<SensorTest> = listOf(

        SensorTest(
            "aquamaster", "AquaMaster", modbusAll,
            run = { commands ->
                when (val first = modbus(commands, 8, 12,
                    "01041398000C7564") { f ->
                    listOf(
                        "Flow" to formatDecimals(Modbus.float(f.mid(15, 8))),
                        "Flow %" to formatDecimals(Modbus.float(f.mid(23, 8)), 1),
                        "Pressure" to formatDecimals(Modbus.float(f.mid(47, 8))),
                        "Pressure %" to formatDecimals(Modbus.float(f.mid(55, 8)), 1)
                    )
                }) {
                    is LoggerCommands.Outcome.Failed -> first
                    is LoggerCommands.Outcome.Ok -> {
                        // Runs only after the first read succeeded, so the two requests go out one
                        // after the other on the same LoggerCommands.
                        val second = modbus(commands, 8, 12,
                            "01032EE2000A6CD3") { f ->
                            listOf(
                                "Total forward" to Modbus.int32(f.mid(15, 8)).toString(),
                                "Total reverse" to Modbus.int32(f.mid(23, 8)).toString(),
                                "Total net" to Modbus.int32(f.mid(31, 8)).toString(),
                                "Total A" to Modbus.int32(f.mid(39, 8)).toString(),
                                "Total B" to Modbus.int32(f.mid(47, 8)).toString()
                            )
                        }
                        // A failed totaliser read does not fail the test: the live readings are
                        // kept and a single "Totalisers" row carries the error text.
                        when (second) {
                            is LoggerCommands.Outcome.Ok -> LoggerCommands.Outcome.Ok(
                                first.value + second.value)
                            is LoggerCommands.Outcome.Failed -> LoggerCommands.Outcome.Ok(
                                first.value + ("Totalisers" to
                                    "not read: ${second.message}"))
                        }
                    }
                }
            }
        ),

        SensorTest(
            "aquamaster4alarms", "AquaMaster 4 alarms", modbusFull,
            run = { commands ->
                modbus(commands, 8, 12, "01020000002DB817") { f ->
                    val a = f.mid(15, 2).toInt(16)
                    // Builds an eight-bit summary by copying selected reply bits into fixed
                    // positions, so bit i lines up with the i-th name passed to bits below.
                    var alarmByte = 0
                    // Example: a = 0x0A (bits 0x02 and 0x08) sets 0x01 and 0x04, giving alarmByte
                    // 5, which bits shows as "Tot. Reset | High Flow".
                    if (a and 0x02 != 0) alarmByte = alarmByte or 0x01
                    if (a and 0x04 != 0) alarmByte = alarmByte or 0x02
                    if (a and 0x08 != 0) alarmByte = alarmByte or 0x04
                    if (a and 0x20 != 0) alarmByte = alarmByte or 0x08
                    if (a and 0x80 != 0) alarmByte = alarmByte or 0x10
                    // The next reply byte supplies the sixth and seventh flags.
                    val b = f.mid(17, 2).toInt(16)
                    if (b and 0x01 != 0) alarmByte = alarmByte or 0x20
                    if (b and 0x20 != 0) alarmByte = alarmByte or 0x40
                    // Either of two bits in this later byte raises the top flag, which is shown as
                    // "Low Batt".
                    val c = f.mid(23, 2).toInt(16)
                    if (c and 0x08 != 0 || c and 0x10 != 0) alarmByte = alarmByte or 0x80
                    // "Alarm byte" is the decimal value of the summary, for example 5 in the case
                    // above.
                    listOf(
                        "Alarm byte" to alarmByte.toString(),
                        "Alarms" to bits(alarmByte, listOf(
                            "Tot. Reset", "Sens. Comms", "High Flow", "Low Flow",
                            "Empty Pipe", "Pulse Error", "Tot. Rollover", "Low Batt"))
                    )
                }
            }
        ),

        SensorTest(
            "aquamaster3alarms", "AquaMaster 3 alarms", modbusFull,
            run = { commands ->
                modbus(commands, 8, 12, "01032EEC00020CD6") { f ->
                    val a = f.mid(19, 2).toInt(16)
                    // Uses the same remapping scheme as the four-alarm test, but every flag comes
                    // from one byte of a different register read, and only six names are listed.
                    var alarmByte = 0
                    // Example: a = 0x0C sets 0x01 and 0x02, so alarmByte is 3 and the row reads
                    // "Ext Batt Fail | Sensor Not Connected".
                    if (a and 0x04 != 0) alarmByte = alarmByte or 0x01
                    if (a and 0x08 != 0) alarmByte = alarmByte or 0x02
                    if (a and 0x10 != 0) alarmByte = alarmByte or 0x04
                    if (a and 0x20 != 0) alarmByte = alarmByte or 0x08
                    if (a and 0xA4 == 0x40) alarmByte = alarmByte or 0x10
                    if (a and 0x80 != 0) alarmByte = alarmByte or 0x20
                    listOf(
                        "Alarm byte" to alarmByte.toString(),
                        "Alarms" to bits(alarmByte, listOf(
                            "Ext Batt Fail", "Sensor Not Connected", "Coil Not Connected",
                            "Empty Pipe", "High DC Voltage", "High Flow"))
                    )
                }
            }
        ),

        SensorTest(
            "watermaster", "WaterMaster", modbusAll,
            run = { commands ->
                modbus(commands, 23, 12, "01040BF0000CF218") { f ->
                    listOf(
                        "Flow" to formatDecimals(Modbus.float(f.mid(15, 8))),
                        "Flow %" to formatDecimals(Modbus.float(f.mid(23, 8)), 1),
                        "Velocity" to formatDecimals(Modbus.float(f.mid(31, 8))),
                        "Total forward" to formatDecimals(Modbus.float(f.mid(39, 8))),
                        "Total reverse" to formatDecimals(Modbus.float(f.mid(47, 8))),
                        "Total net" to formatDecimals(Modbus.float(f.mid(55, 8)))
                    )
                }
            }
        ),

        SensorTest(
            "bgt", "BGT hydrostatic sensor", modbusAll,
            run = { commands ->
                modbus(commands, 19, 12, "010300000008440C") { f ->
                    val decimals = Modbus.int16(f.mid(23, 4)) and 3
                    // Maps the unit code from the reply to a label. Codes 3 and 4 both read "pa",
                    // and any other code gives an empty label, so the pressure is shown with no
                    // unit.
                    val units = when (Modbus.int16(f.mid(27, 4))) {
                        1 -> "Mpa"; 2 -> "kpa"; 3, 4 -> "pa"
                        5 -> "bar"; 6 -> "Mbar"; 7 -> "kg/cm2"
                        8 -> "psi"; 9 -> "mh2o"; 10 -> "mmh2o"
                        else -> ""
                    }
                    // The decimals are masked to 0..3 above, so div is 1, 10, 100 or 1000. A raw
                    // 1234 with two decimals reads 12.34. Zero, full scale and offset use the same
                    // scale.
                    val div = 10.0.pow(decimals.toDouble())
                    // Pressure and Raw reading come from the same field; the raw value is shown
                    // unscaled so the scaling by decimals can be checked against it.
                    listOf(
                        "Pressure" to "${(Modbus.int16(f.mid(31, 4)) / div).plain()} $units",
                        "Raw reading" to Modbus.int16(f.mid(31, 4)).toString(),
                        "Decimals" to decimals.toString(),
                        "Zero" to (Modbus.int16(f.mid(35, 4)) / div).plain(),
                        "Full scale" to (Modbus.int16(f.mid(39, 4)) / div).plain(),
                        "Offset" to (Modbus.int16(f.mid(43, 4)) / div).plain()
                    )
                }
            }
        ),

        SensorTest(
            "aquas", "Aquas pressure sensor", modbusFull,
            run = { commands ->
                modbus(commands, 8, 12, "01040000000271CB") { f ->
                    listOf("Pressure" to "${formatDecimals(Modbus.float(f.mid(19, 4) + f.mid(15, 4)))} bar")
                }
            }
        ),

        SensorTest(
            "ifc050", "Krohne IFC050", modbusAll,
            run = { commands ->
                modbus(commands, 8, 12, "010400000010F1C6") { f ->
                    listOf(
                        "Flow" to formatDecimals(Modbus.float(f.mid(23, 8)), 6) + " m3/s",
                        "Counter 1" to formatDecimals(Modbus.double(f.mid(47, 16))) + " m3",
                        "Counter 2" to formatDecimals(Modbus.double(f.mid(63, 16))) + " m3"
                    )
                }
            }
        ),

        SensorTest(
            "ifc070", "Krohne IFC070", modbusAll,
            run = { commands ->
                when (val first = modbus(commands, 8, 12,
                    "01040FA000127331") { f ->
                    listOf(
                        "Flow" to formatDecimals(Modbus.float(f.mid(23, 8))) + " m3/h",
                        "Total volume" to formatDecimals(Modbus.float(f.mid(47, 8))) + " m3",
                        "Forward volume" to formatDecimals(Modbus.float(f.mid(55, 8))) + " m3",
                        "Reverse volume" to formatDecimals(Modbus.float(f.mid(63, 8))) + " m3",
                        "Pressure" to formatDecimals(Modbus.float(f.mid(71, 8)) / 1000) + " bar",
                        "Temperature" to formatDecimals(Modbus.float(f.mid(79, 8)) - 273.15, 1) + " deg C"
                    )
                }) {
                    is LoggerCommands.Outcome.Failed -> first
                    is LoggerCommands.Outcome.Ok -> {
                        // The alarm read runs only when the live readings succeeded, and its row
                        // is appended after them.
                        val second = modbus(commands, 8, 12,
                            "010307D0000C4542") { f ->
                            var s = f.mid(15, 48)
                            // keeps the low byte of each register
                            val alarmData = buildString {
                                // Walks the slice four characters at a time and keeps characters 2
                                // and 3 of each group, so a 48-character slice gives 24
                                // characters. A leftover group shorter than four characters makes
                                // substring throw, which the modbus helper reports as Failed.
                                while (s.isNotEmpty()) {
                                    append(s.substring(2, 4))
                                    s = s.substring(4)
                                }
                            }
                            listOf("Alarm data" to alarmData)
                        }
                        // As with AquaMaster, a failed alarm read still returns Ok, with the error
                        // text in the "Alarm data" row.
                        when (second) {
                            is LoggerCommands.Outcome.Ok -> LoggerCommands.Outcome.Ok(
                                first.value + second.value)
                            is LoggerCommands.Outcome.Failed -> LoggerCommands.Outcome.Ok(
                                first.value + ("Alarm data" to
                                    "not read: ${second.message}"))
                        }
                    }
                }
            }
        ),

        SensorTest(
            "rosemount", "Rosemount 8750W", modbusFull,
            run = { commands ->
                modbus(commands, 8, 12, "010300C800064436") { f ->
                    listOf(
                        "Flow" to formatDecimals(Modbus.customFloat(f.mid(15, 8))),
                        "Totaliser 1" to formatDecimals(Modbus.customFloat(f.mid(23, 8))),
                        "Totaliser 2" to formatDecimals(Modbus.customFloat(f.mid(31, 8)))
                    )
                }
            }
        ),

        SensorTest(
            "namur", "GWF Namur interface", modbusFull,
            run = { commands ->
                when (val packet = commands.getNamurPush()) {
                    is LoggerCommands.Outcome.Failed -> packet
                    is LoggerCommands.Outcome.Ok -> {
                        // Everything from hex decoding to field splitting sits in one try, so a
                        // missing delimiter or a bad hex pair becomes a Failed result.
                        try {
                            val trimmed = packet.value.trim()
                            // Turns each pair of hex digits into one character, and an odd
                            // trailing digit is dropped. Example: "4142" decodes to "AB".
                            val decoded = buildString {
                                var i = 0
                                while (i + 1 < trimmed.length) {
                                    append(trimmed.substring(i, i + 2).toInt(16).toChar())
                                    i += 2
                                }
                            }
                            // Fields in the decoded text are separated by this unit-separator
                            // control character.
                            val sep = '\u001F'
                            var rest = decoded
                            // skips past the next separator and returns the text up to delim
                            fun next(delim: Char = sep): String {
                                // If no separator remains, indexOf gives -1, so the substring
                                // starts at 0 and rest is left as it is.
                                rest = rest.substring(rest.indexOf(sep) + 1)
                                // If delim is absent, substring(0, -1) throws and the catch
                                // reports the packet as undecodable.
                                return rest.substring(0, rest.indexOf(delim))
                            }
                            // A register field that is not a number reads as 0.0 instead of
                            // failing.
                            val register = next().toDoubleOrNull() ?: 0.0
                            // The second field is a power of ten. For example, register 12345 with
                            // exponent -3 gives multiplier 0.001 and a reading of 12.345.
                            val multiplier = 10.0.pow(next().toDoubleOrNull() ?: 0.0)
                            val units = next()
                            // Skips one more separator without reading a field, then takes a
                            // single character as the status.
                            rest = rest.substring(rest.indexOf(sep) + 1)
                            val status = rest.take(1)
                            val rows = mutableListOf(
                                "Register" to register.plain(),
                                "Multiplier" to multiplier.plain(),
                                "Reading" to "${(multiplier * register).plain()} $units",
                                "Units" to units,
                                "Status" to status
                            )
                            // The five identity fields are read only when more than five
                            // characters follow the status; the last one ends at the
                            // file-separator character instead of the field separator.
                            if (rest.length > 5) {
                                rows += "Manufacturer" to next()
                                rows += "Meter size" to next()
                                rows += "Meter number" to next()
                                rows += "Manufacture year" to next()
                                rows += "Firmware version" to next('\u001C')
                            }
                            // The raw hex packet is appended last, for checking against the
                            // decoded rows.
                            rows += "Packet" to trimmed
                            LoggerCommands.Outcome.Ok(rows)
                        } catch (e: Exception) {
                            LoggerCommands.Outcome.Failed(
                                "Could not decode the Namur packet: ${e.message}")
                        }
                    }
                }
            }
        ),

        SensorTest(
            "scr", "GWF SCR push", modbusFull,
            run = { commands ->
                when (val packet = commands.getScrPush()) {
                    is LoggerCommands.Outcome.Failed -> packet
                    is LoggerCommands.Outcome.Ok -> {
                        // The SCR text is parsed by position: each field is read up to a marker
                        // and then the cursor moves past it, so the fields must arrive in this
                        // order.
                        try {
                            val trimmed = packet.value.trim()
                            // Decodes hex pairs the same way as the Namur test.
                            val decoded = buildString {
                                var i = 0
                                while (i + 1 < trimmed.length) {
                                    append(trimmed.substring(i, i + 2).toInt(16).toChar())
                                    i += 2
                                }
                            }
                            var rest = decoded
                            // When the token is missing, indexOf returns -1, so for a
                            // one-character token the cursor stays where it is.
                            fun after(token: String) {
                                rest = rest.substring(rest.indexOf(token) + token.length)
                            }
                            // A missing token makes substring(0, -1) throw, which ends in the
                            // Failed result below.
                            fun upTo(token: String) =
                                rest.substring(0, rest.indexOf(token))
                            // Everything before the first slash is dropped. The manufacturer and
                            // medium are the next two space-separated words, and the firmware runs
                            // to the carriage return.
                            after("/")
                            val manufacturer = upTo(" "); after(" ")
                            val medium = upTo(" "); after(" ")
                            val firmware = upTo("\r"); after("(")
                            // The register is the text between the next open parenthesis and "*",
                            // with a decimal comma turned into a point: "00123,45" reads 123.45.
                            // Text that does not parse gives 0.0.
                            val register = upTo("*").replace(",", ".")
                                .toDoubleOrNull() ?: 0.0
                            after("*")
                            // The units run from "*" to the closing parenthesis. The next three
                            // bracketed values are the manufacture date, the meter number and the
                            // meter size, in that order.
                            val units = upTo(")"); after("(")
                            val manufactured = upTo(")"); after("(")
                            val meterNumber = upTo(")"); after("(")
                            val meterSize = upTo(")")
                            LoggerCommands.Outcome.Ok(listOf(
                                "Manufacturer" to manufacturer,
                                "Medium" to medium,
                                "Firmware version" to firmware,
                                "Register" to (register.plain() + " " + units),
                                "Units" to units,
                                "Manufacture date" to manufactured,
                                "Meter number" to meterNumber,
                                "Meter size" to meterSize,
                                "Packet" to trimmed
                            ))
                        } catch (e: Exception) {
                            LoggerCommands.Outcome.Failed(
                                "Could not decode the SCR packet: ${e.message}")
                        }
                    }
                }
            }
        ),

        SensorTest(
            "bgtsoil", "BGT soil sensor", modbusFull,
            run = { commands ->
                modbus(commands, 19, 12, "010300A00002C429") { f ->
                    val date = f.mid(15, 8)
                    // An all-zero date reads "not set". Otherwise the eight characters are taken
                    // as year, month and day and shown day first, so "YYYYMMDD" is displayed as
                    // "DD/MM/YYYY".
                    listOf("Manufacture date" to if (date == "00000000") "not set"
                        else "${date.substring(6, 8)}/${date.substring(4, 6)}/${date.substring(0, 4)}")
                }
            }
        ),

        SensorTest(
            "sensecap", "Sensecap soil sensor", modbusFull,
            run = { commands ->
                modbus(commands, 19, 12, "010300000008440C") { f ->
                    val soilType = Modbus.int16(f.mid(39, 4))
                    // Temperature and moisture are in hundredths, so a raw 2345 shows as 23.45;
                    // the other values are shown as read.
                    listOf(
                        "Temperature" to "${formatDecimals(Modbus.int16(f.mid(15, 4)) / 100.0, 2)} deg C",
                        "Moisture" to "${formatDecimals(Modbus.int16(f.mid(19, 4)) / 100.0, 2)} %",
                        "Conductivity" to "${Modbus.int16(f.mid(23, 4))} uS/cm",
                        "Salinity" to "${Modbus.int16(f.mid(27, 4))} mg/l",
                        "TDS" to "${Modbus.int16(f.mid(31, 4))} mg/l",
                        "Epsilon" to Modbus.int16(f.mid(35, 4)).toString(),
                        "Soil type" to when (soilType) {
                            // Soil type codes outside 0..3 show as "Unknown".
                            0 -> "Mineral"; 1 -> "Sandy"; 2 -> "Clay"
                            3 -> "Organic"; else -> "Unknown"
                        }
                    )
                }
            }
        ),

        SensorTest(
            "mag8000", "Siemens MAG8000", modbusFull,
            run = { commands ->
                modbus(commands, 8, 12, "01030BBA001DA602") { f ->
                    val a = Modbus.uint16(f.mid(71, 4))
                    // Remaps seven bits of the status word into bits 0..6 so they match the seven
                    // names given to bits below. Example: a = 0x0030 sets 0x01 and 0x02, which is
                    // shown as "Low Power | Flow Over.".
                    var alarmByte = 0
                    if (a and 0x0010 != 0) alarmByte = alarmByte or 0x01
                    if (a and 0x0020 != 0) alarmByte = alarmByte or 0x02
                    if (a and 0x0200 != 0) alarmByte = alarmByte or 0x04
                    if (a and 0x0400 != 0) alarmByte = alarmByte or 0x08
                    if (a and 0x0800 != 0) alarmByte = alarmByte or 0x10
                    if (a and 0x1000 != 0) alarmByte = alarmByte or 0x20
                    if (a and 0x2000 != 0) alarmByte = alarmByte or 0x40
                    listOf(
                        "Flow" to formatDecimals(Modbus.float(f.mid(15, 8))),
                        "Flow %" to formatDecimals(Modbus.float(f.mid(55, 8)), 1),
                        "Totaliser 1" to formatDecimals(Modbus.totalType(f.mid(75, 16))),
                        "Totaliser 2" to formatDecimals(Modbus.totalType(f.mid(91, 16))),
                        "Power supply" to when (f.mid(123, 1).toInt(16)) {
                            // The power supply is a single hex digit, and any digit other than 0
                            // or 1 is shown as "?" rather than failing.
                            0 -> "Battery"; 1 -> "Mains"; else -> "?"
                        },
                        "Alarms" to bits(alarmByte, listOf(
                            "Low Power", "Flow Over.", "Leak Warn", "Empty Pipe",
                            "Low Imped.", "Flow Limit", "Rev. Flow")),
                        "Battery" to "${Modbus.uint16(f.mid(127, 4))} %"
                    )
                }
            }
        ),

        SensorTest(
            "qt", "Q&T W803", modbusFull,
            run = { commands ->
                modbus(commands, 19, 10, "01041010001D3506") { f ->
                    val fwdInt = Modbus.int32(f.mid(47, 8)); val fwdFrac = Modbus.float(f.mid(55, 8))
                    // Each totaliser is shown as its integer part, a point, and the fractional
                    // float rounded to a whole number. For example, fwdInt 120 with fwdFrac 45.6
                    // gives "120.46".
                    val revInt = Modbus.int32(f.mid(63, 8)); val revFrac = Modbus.float(f.mid(71, 8))
                    // Each of seven consecutive four-character fields sets one alarm bit when it
                    // is non-zero, in the same order as the names given to bits.
                    var alarmByte = 0
                    if (f.mid(87, 4).toInt(16) > 0) alarmByte = alarmByte or 0x01
                    if (f.mid(91, 4).toInt(16) > 0) alarmByte = alarmByte or 0x02
                    if (f.mid(95, 4).toInt(16) > 0) alarmByte = alarmByte or 0x04
                    if (f.mid(99, 4).toInt(16) > 0) alarmByte = alarmByte or 0x08
                    if (f.mid(103, 4).toInt(16) > 0) alarmByte = alarmByte or 0x10
                    if (f.mid(107, 4).toInt(16) > 0) alarmByte = alarmByte or 0x20
                    if (f.mid(111, 4).toInt(16) > 0) alarmByte = alarmByte or 0x40
                    // Flow, totaliser and pressure units come from separate code fields, and
                    // qtUnit decodes each one.
                    val flowUnits = qtUnit(f, 79)
                    val totUnits = qtUnit(f, 83)
                    listOf(
                        "Flow" to (formatDecimals(Modbus.float(f.mid(15, 8))) + " " + flowUnits),
                        "Velocity" to formatDecimals(Modbus.float(f.mid(23, 8))),
                        "Flow %" to formatDecimals(Modbus.float(f.mid(31, 8)), 1),
                        "Forward totaliser" to "$fwdInt.${round(fwdFrac).toInt()} $totUnits",
                        "Reverse totaliser" to "$revInt.${round(revFrac).toInt()} $totUnits",
                        "Pressure" to (formatDecimals(Modbus.float(f.mid(119, 8))) + " " + qtUnit(f, 127)),
                        "Battery" to "${f.mid(115, 4).toInt(16)} %",
                        "Alarms" to bits(alarmByte, listOf(
                            "Upper Limit", "Lower Limit", "Empty Pipe",
                            "System Alarm", "Little Sig. Remove", "Low Batt", "Press. Alarm"))
                    )
                }
            }
        ),

        SensorTest(
            "mpm426w", "Microsensor MPM426W", modbusFull,
            run = { commands ->
                modbus(commands, 19, 12, "00030000002F05C7") { f ->
                    val unitCode = Modbus.int16(f.data(13, 4))
                    // Unit codes outside 0..11 show as "Unknown".
                    val units = when (unitCode) {
                        0 -> "kPa"; 1 -> "Mpa"; 2 -> "mH2O"; 3 -> "Bar"
                        4 -> "Psi"; 5 -> "mBar"; 6 -> "kgf/cm2"; 7 -> "cmHg"
                        8 -> "atm"; 9 -> "Pa"; 10 -> "inH2O"; 11 -> "inHg"
                        else -> "Unknown"
                    }
                    // The serial number arrives as hex character codes; it is decoded pair by pair
                    // and then trimmed of surrounding whitespace.
                    val serialData = f.data(113, 16)
                    val serial = buildString {
                        var i = 0
                        while (i + 1 < serialData.length) {
                            append(serialData.substring(i, i + 2).toInt(16).toChar())
                            i += 2
                        }
                    }.trim()
                    listOf(
                        "Serial" to serial,
                        "Pressure" to (formatDecimals(Modbus.reverseFloat(f.data(145, 8))) + " " + units),
                        "Temperature" to "${formatDecimals(Modbus.reverseFloat(f.data(153, 8)), 1)} deg C"
                    )
                }
            }
        ),

        SensorTest(
            "promagRegisters", "Promag W800: set scan registers", modbusFull,
            description = "This writes the scan list registers to the Promag W800 so that its " +
                "readings can be fetched. The meter stores them in EEPROM, which has a " +
                "limited write life, so only do this once per meter.",
            run = { commands ->
                modbus(commands, 8, 12,
                    "011013880010200A320AFA0BC207D913DF0AAC0838083708520000000000000000000000000000CD8A") {
                    // The reply content is not inspected: whenever the write returns Ok and the
                    // frame builds, this fixed row is the result.
                    listOf("Result" to "Scan registers written")
                }
            }
        ),

        SensorTest(
            "promag", "Promag W800", modbusFull,
            run = { commands ->
                modbus(commands, 8, 12, "010313BA0012E0A6") { f ->
                    val p = Modbus.packet(f.hex)
                    // Each value sits at its register offset plus 3 in the packet, and reg adds
                    // the 3, so reg(0) is the net totaliser and reg(16) the pressure.
                    fun reg(offset: Int) = Modbus.wordSwappedFloat(p, offset + 3)
                    val fwd = reg(4); val rev = reg(8); val net = reg(0)
                    val flow = reg(12); val pressure = reg(16)
                    // Two packet bytes are combined high byte first: p[23] = 1 and p[24] = 2 give
                    // 258.
                    val diagnostics = p[23] * 256 + p[24]
                    // The volume unit code also comes from two bytes. An unlisted code is shown as
                    // "code N", so the number stays visible.
                    val volUnit = when (p[27] * 256 + p[28]) {
                        0 -> "cm3"; 1 -> "dm3"; 2 -> "m3"; 3 -> "ml"; 4 -> "l"; 5 -> "hl"
                        6 -> "Ml"; 9 -> "ft3"; 11 -> "gal (us)"; 17 -> "gal (imp)"
                        22 -> "kgal (us)"; else -> "code ${p[27] * 256 + p[28]}"
                    }
                    // Flow unit codes follow the same high-byte-first rule and the same fallback.
                    val flowUnit = when (p[31] * 256 + p[32]) {
                        8 -> "m3/s"; 9 -> "m3/min"; 10 -> "m3/h"; 11 -> "m3/d"
                        16 -> "l/s"; 17 -> "l/min"; 18 -> "l/h"; 19 -> "l/d"
                        44 -> "gal/s (us)"; 45 -> "gal/min (us)"; 46 -> "gal/h (us)"
                        69 -> "gal/min (imp)"; else -> "code ${p[31] * 256 + p[32]}"
                    }
                    // Pressure unit codes also use the high-byte-first rule and fall back to "code
                    // N".
                    val pressureUnit = when (p[35] * 256 + p[36]) {
                        0 -> "bar"; 1 -> "psi a"; 2 -> "bar g"; 3 -> "psi g"
                        4 -> "Pa a"; 5 -> "kPa a"; 6 -> "MPa a"; 7 -> "Pa g"
                        8 -> "kPa g"; 9 -> "MPa g"; else -> "code ${p[35] * 256 + p[36]}"
                    }
                    listOf(
                        "Forward totaliser" to "${formatDecimals(fwd)} $volUnit",
                        "Reverse totaliser" to "${formatDecimals(rev)} $volUnit",
                        "Net totaliser" to "${formatDecimals(net)} $volUnit",
                        "Flow" to "${formatDecimals(flow)} $flowUnit",
                        "Pressure" to "${formatDecimals(pressure)} $pressureUnit",
                        "Diagnostics" to diagnostics.toString()
                    )
                }
            }
        ),

        SensorTest(
            "tsonic", "TSONIC T3-1 sandwich meter", modbusFull,
            run = { commands ->
                modbus(commands, 19, 12, "0103000000104406") { f ->
                    val p = Modbus.packet(f.hex)
                    // Flow is the word-swapped float at offset 3, and the totalisers are
                    // word-swapped 32-bit counts in tenths.
                    val flow = Modbus.wordSwappedFloat(p, 3)
                    // Example: a raw 12345 gives 1234.5 m3.
                    val fwd = Modbus.wordSwappedInt32(p, 19) * 0.1
                    val rev = Modbus.wordSwappedInt32(p, 27) * 0.1
                    // The net totaliser is computed here as forward minus reverse rather than read
                    // from the meter.
                    listOf(
                        "Forward totaliser" to "${formatDecimals(fwd)} m3",
                        "Reverse totaliser" to "${formatDecimals(rev)} m3",
                        "Net totaliser" to "${formatDecimals(fwd - rev)} m3",
                        "Flow" to "${formatDecimals(flow)} m3/h"
                    )
                }
            }
        ),

        SensorTest(
            "eco", "GWF ECO encoder push", pulse,
            run = { commands ->
                when (val packet = commands.getEcoPush()) {
                    is LoggerCommands.Outcome.Failed -> packet
                    is LoggerCommands.Outcome.Ok -> {
                        // Carriage returns and line feeds are removed from the pushed text before
                        // decoding.
                        val frame = MBus.ecoEncoder(
                            packet.value.replace("\r", "").replace("\n", ""))
                        // A null frame from MBus.ecoEncoder becomes a Failed result with a fixed
                        // message.
                        if (frame == null) LoggerCommands.Outcome.Failed(
                            "The ECO packet could not be decoded")
                        else LoggerCommands.Outcome.Ok(listOf(
                            "Serial" to frame.serial,
                            "Manufacturer" to frame.manufacturer,
                            "Version" to frame.version.toString(),
                            "Medium" to "${frame.medium} (${MBus.medium(frame.medium)})",
                            "Access number" to frame.access.toString(),
                            "M-Bus status" to frame.status.toString(),
                            "Signature" to frame.signature,
                            "Volume" to "${frame.volume.plain()} ${frame.units}",
                            "Factor" to frame.factor.plain(),
                            "Packet" to packet.value.trim()
                        ))
                    }
                }
            }
        ),

        SensorTest(
            "sonico", "GWF Sonico push", pulse,
            run = { commands ->
                when (val packet = commands.getEcoPush()) {
                    is LoggerCommands.Outcome.Failed -> packet
                    is LoggerCommands.Outcome.Ok -> {
                        // Uses the same push request as the ECO test, but decodes it with
                        // MBus.sonico.
                        val frame = MBus.sonico(
                            packet.value.replace("\r", "").replace("\n", ""))
                        // A null frame means the packet did not decode, and the test fails with a
                        // fixed message.
                        if (frame == null) LoggerCommands.Outcome.Failed(
                            "The Sonico packet could not be decoded")
                        else LoggerCommands.Outcome.Ok(buildList {
                            add("Serial" to frame.serial)
                            add("Manufacturer" to frame.manufacturer)
                            add("Version" to frame.version.toString())
                            add("Medium" to "${frame.medium} (${MBus.medium(frame.medium)})")
                            add("Access number" to frame.access.toString())
                            add("M-Bus status" to frame.status.toString())
                            add("Config" to "${frame.config1} / ${frame.config2}")
                            add("Cumulative totaliser" to
                                "${frame.cumulative.plain()} ${frame.cumulativeUnits}")
                            add("Forward totaliser" to
                                "${frame.forward.plain()} ${frame.forwardUnits}")
                            add("Reverse totaliser" to
                                "${frame.reverse.plain()} ${frame.reverseUnits}")
                            add("Flow" to "${frame.flow.plain()} ${frame.flowUnits}")
                            add("Ambient temperature" to
                                "${frame.ambientTemperature.plain()} deg C")
                            add("Medium temperature" to
                                "${frame.mediumTemperature.plain()} deg C")
                            // A null meter clock is shown as "not set".
                            add("Meter clock" to (frame.clock ?: "not set"))
                            add("Alarm data" to frame.alarmData.toString())
                            add("Battery life" to "${frame.batteryLife} days")
                            add("Meter data" to frame.meterData.toString())
                            // The trimmed raw packet is added last, for checking against the
                            // decoded rows.
                            add("Packet" to packet.value.trim())
                        })
                    }
                }
            }
        )
    )

    /**
     * Returns the tests whose types include the board type, in catalogue order; a type with no
     * tests gets an empty list.
     */
    fun forType(type: DeviceType): List<SensorTest> =
        all.filter { it.types.contains(type) }

    /**
     * Reads a four-character hex field at the offset and names it with qtCode. A non-hex field
     * throws, which the modbus helper turns into Failed.
     */
    private fun qtUnit(f: Modbus.Frame, offset: Int) =
        qtCode(f.mid(offset, 4).toInt(16))

    /**
     * Codes missing from this table, such as 8 to 11, show as "Unknown".
     */
    private fun qtCode(code: Int) = when (code) {
        0 -> "l/s"; 1 -> "l/m"; 2 -> "l/h"; 3 -> "m3/s"; 4 -> "m3/m"
        5 -> "m3/h"; 6 -> "t/s"; 7 -> "t/h"; 12 -> "l"; 13 -> "m3"; 14 -> "t"
        15 -> "MJ/h"; 16 -> "GJ/h"; 17 -> "kWh/h"; 18 -> "MWh/h"
        19 -> "MJ"; 20 -> "GJ"; 21 -> "kWh"; 22 -> "MWh"; 23 -> "kg/s"; 24 -> "kg/m"
        25 -> "kg/h"; 29 -> "kg"; 30 -> "US gal"; 31 -> "UK gal"; 32 -> "kPa"
        33 -> "MPa"; 41 -> "UK gal/s"; 42 -> "UK gal/m"; 43 -> "UK gal/h"
        44 -> "US gal/s"; 45 -> "US gal/m"; 46 -> "US gal/h"; else -> "Unknown"
    }
}
