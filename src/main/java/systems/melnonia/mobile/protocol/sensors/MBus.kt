/*
 * Parses M-Bus long frames, given as hex strings, into EcoEncoder or Sonico values. Each parser
 * trims the packet into a Cursor and calls header(), which finds the 68 L L 68 start, checks the
 * CI byte and reads the fixed header. It then reads data records through difValue(), which
 * consumes a number of bytes chosen by the DIF low nibble. Every read advances the one shared
 * cursor, so each field must be read in frame order. A short string or bad hex throws, and both
 * parsers turn any exception into null.
 */
package systems.melnonia.mobile.protocol.sensors

import java.util.Locale
import kotlin.math.pow
import kotlin.math.round

/**
 * Minimal M-Bus long-frame parser for two meter types:
 *   - EcoEncoder — standard M-Bus records (fabrication number, volume)
 *   - Sonico     — fixed sequence of records (totals, flow, clock, temperatures, alarms)
 *
 * Header fixed layout (hex chars): serial(8) manufacturer(4) version(2) medium(2)
 * access(2) status(2).
 */
object MBus {

    data class EcoEncoder(
        val serial: String, val manufacturer: String, val version: Int, val medium: Int,
        val access: Int, val status: Int, val signature: String, val fabrication: String?,
        val volume: Double, val factor: Double, val units: String,
    )

    data class Sonico(
        val serial: String, val manufacturer: String, val version: Int, val medium: Int,
        val access: Int, val status: Int,
        val config1: Int, val config2: Int,
        val cumulative: Double, val cumulativeFactor: Double, val cumulativeUnits: String,
        val flow: Double, val flowFactor: Double, val flowUnits: String,
        val clock: String?,
        val forward: Double, val forwardFactor: Double, val forwardUnits: String,
        val reverse: Double, val reverseFactor: Double, val reverseUnits: String,
        val ambientTemperature: Double, val mediumTemperature: Double,
        val alarmData: Long, val batteryLife: Int, val meterData: Int,
    )

    /** Cursor over a hex string, consumed from the front. */
    private class Cursor(var s: String) {
        /**
         * Each byte is two hex characters; substring throws when fewer than n remain, and the
         * parsers' try blocks turn that into null.
         */
        fun take(n: Int) = s.substring(0, n).also { s = s.substring(n) }
        fun peek(n: Int) = s.substring(0, n)
        fun skip(n: Int) { s = s.substring(n) }
        fun nextByte(): Int = take(2).toInt(16)
        val length get() = s.length
    }

    private class Header(
        val serial: String, val manufacturer: String, val version: Int,
        val medium: Int, val access: Int, val status: Int,
    )

    /** Tolerant num(): leading numeric prefix, 0.0 if there is none. */
    private fun num(s: String): Double {
        /**
         * Takes the leading number of the trimmed text: "12.5abc" gives 12.5 and "-7" gives -7.0;
         * "abc" matches nothing and gives 0.0.
         */
        val m = Regex("^-?\\d+(\\.\\d+)?").find(s.trim())
        return m?.value?.toDoubleOrNull() ?: 0.0
    }

    /** Decodes a 4-byte M-Bus date/time as "dd/MM/yyyy HH:mm:00"; null for all zeros or bad input. */
    fun date(hex8: String): String? {
        // The all-zero value means no clock is set, so no date is built.
        if (hex8 == "00000000") return null
        return try {
            val min = hex8.substring(6, 8).toInt(16)
            val hour = hex8.substring(4, 6).toInt(16)
            val day = hex8.substring(2, 4).toInt(16)
            val month = hex8.substring(0, 2).toInt(16)
            // The year is split across bytes: the month byte's high nibble supplies year bits 3–6,
            // the day byte's top three bits supply bits 0–2, and the hour byte's bits 5–6 add
            // whole centuries onto 1900.
            val year = (((month and 0xf0) shr 1) or ((day and 0xe0) shr 5)) + ((hour and 0x60) shr 5) * 100 + 1900
            // The masks drop the bits used for the year: day keeps 5 bits, month 4, hour 5 and
            // minute 6.
            String.format(Locale.US, "%02d/%02d/%04d %02d:%02d:00", day and 0x1f, month and 0x0f, year, hour and 0x1f, min and 0x3f)
        } catch (e: Exception) { null }
    }

    /**
     * The codes are decimal; any code not listed gives the label "Medium".
     */
    fun medium(code: Int): String = when (code) {
        0 -> "Other"; 1 -> "Oil"; 2 -> "Electricity"; 3 -> "Gas"
        21 -> "Hot Water"; 22 -> "Cold Water"; 7 -> "Water"
        4 -> "Heat"; 5 -> "Steam"; 6 -> "Warm Water"
        8 -> "Heat Cost Allocator"; 9 -> "Compressed Air"
        10 -> "Cooling Load Meter - Outlet"; 11 -> "Cooling Load Meter - Inlet"
        12 -> "Heat/ - Inlet"; 13 -> "Heat/Cooling Load Meter"; 14 -> "Bus/System Component"
        23 -> "Dual Register Water Meter"
        24 -> "Pressure"; 25 -> "A/D Converter"
        else -> "Medium"
    }

    /**
     * The factor sets the number of decimals kept: 0.001 prints as "0.001", giving 3 places, so
     * 12.345000000000001 becomes 12.345. A factor of 1.0 prints as "1" and rounds to a whole
     * number.
     */
    private fun roundTo(value: Double, factor: Double): Double {
        val dec = plain(factor).substringAfter('.', "").length
        val p = 10.0.pow(dec)
        return round(value * p) / p
    }

    /**
     * Prints with ten decimals, then trims zeros and a trailing point: 0.0001 gives "0.0001" and
     * 1.0 gives "1".
     */
    private fun plain(d: Double): String =
        String.format(Locale.US, "%.10f", d).trimEnd('0').trimEnd('.').ifEmpty { "0" }

    /** Parse the common long header: locate 68 <len> <len> 68, then serial..status. */
    private fun header(c: Cursor, versionAsDecimalText: Boolean): Header? {
        // Finds the first "68" in the hex text as the start of the frame.
        val start = c.s.indexOf("68")
        if (start < 0) return null
        // The two length bytes are skipped and not checked against the frame length.
        c.skip(start + 2); c.skip(4)               // 68 length length
        // The second start byte must follow the lengths, and the frame must end with the stop byte
        // 16.
        if (c.peek(2) != "68" || !c.s.endsWith("16")) return null
        c.skip(6)                                   // 68 C A
        if (c.take(2) != "72") return null          // CI field
        // The serial is four little-endian bytes: "78563412" becomes "12345678".
        val serial = c.take(8).let { it.substring(6, 8) + it.substring(4, 6) + it.substring(2, 4) + it.substring(0, 2) }
        // The manufacturer's two bytes are swapped and kept as hex text, not decoded.
        val mfg = c.take(4).let { it.substring(2, 4) + it.substring(0, 2) }
        val versionText = c.take(2)
        // For Sonico, the version byte's hex text is read as a decimal number: "15" gives 15
        // rather than 21, and "A1" gives 0.
        val version = if (versionAsDecimalText) num(versionText).toInt() else versionText.toInt(16)
        return Header(serial, mfg, version, c.nextByte(), c.nextByte(), c.nextByte())
    }

    /**
     * Reads the data field whose coding is given by the low nibble of [dif]
     * and returns it as text.
     */
    private fun difValue(c: Cursor, dif: Int): String = when (dif and 0xf) {
        // Signed 8-bit value: 0xFF gives -1.
        0x01 -> c.nextByte().let { (if (it and 0x80 != 0) it - 256 else it).toString() }
        // Signed 24-bit little-endian value: "FFFFFF" gives -1 and "010000" gives 1.
        0x03 -> c.peek(6).also { c.skip(6) }.let { h ->
            val signed = h.substring(4, 6).toInt(16)
            val conv = (h.substring(4, 6) + h.substring(2, 4) + h.substring(0, 2)).toInt(16)
            (if (signed and 0x80 != 0) conv - 16777216 else conv).toString()
        }
        // The reversed 32 bits wrap to a signed Int: "FFFFFFFF" gives -1.
        0x04 -> c.peek(8).also { c.skip(8) }.let { h ->
            (h.substring(6, 8) + h.substring(4, 6) + h.substring(2, 4) + h.substring(0, 2)).toLong(16).toInt().toString()
        }
        // BCD digits are returned as their hex text, so num() reads them as decimal: "42" gives
        // 42.
        0x09 -> c.take(2)                                                                    // BCD
        // Two BCD bytes reversed: "3412" gives "1234".
        0x0A -> c.peek(4).also { c.skip(4) }.let { it.substring(2, 4) + it.substring(0, 2) }  // BCD
        0x0B -> c.peek(6).also { c.skip(6) }.let { it.substring(4, 6) + it.substring(2, 4) + it.substring(0, 2) }
        0x0C -> c.peek(8).also { c.skip(8) }.let { it.substring(6, 8) + it.substring(4, 6) + it.substring(2, 4) + it.substring(0, 2) }
        // Six bytes reversed into one digit string.
        0x0E -> c.peek(12).also { c.skip(12) }.let { h -> (5 downTo 0).joinToString("") { h.substring(it * 2, it * 2 + 2) } }
        // Five bytes are returned as raw text in frame order, without reversal.
        0x0F -> c.take(10)                                                                   // special
        // Unsigned 48-bit little-endian integer.
        0x06 -> c.peek(12).also { c.skip(12) }.let { h ->
            (5 downTo 0).joinToString("") { h.substring(it * 2, it * 2 + 2) }.toLong(16).toString()
        }
        // A 32-bit little-endian float, written out without an exponent for num().
        0x05 -> c.peek(8).also { c.skip(8) }.let { h ->
            Float.fromBits((h.substring(6, 8) + h.substring(4, 6) + h.substring(2, 4) + h.substring(0, 2)).toLong(16).toInt()).toBigDecimal().toPlainString()
        }
        // Signed 16-bit little-endian value via toShort: "FFFF" gives -1.
        0x02 -> c.peek(4).also { c.skip(4) }.let { h -> (h.substring(2, 4) + h.substring(0, 2)).toInt(16).toShort().toString() }
        else -> "0"
    }

    // ── EcoEncoder ────────────────────────────────────────────────────────────

    fun ecoEncoder(packet: String): EcoEncoder? {
        return try {
            val c = Cursor(packet.trim())
            val h = header(c, false) ?: return null
            // Two bytes after the header are kept as raw hex.
            val signature = c.take(4)
            var fabrication: String? = null
            var volume = 0.0
            var factor = 0.0
            var units = ""
            // The loop stops when two bytes or fewer remain.
            while (c.length > 4) {
                // A set bit 7 means one extension byte follows, and it is skipped; a second
                // extension byte is not handled.
                var dif = c.nextByte(); if (dif and 0x80 != 0) c.nextByte()
                val vif = c.nextByte(); if (vif and 0x80 != 0) c.nextByte()
                when {
                    // Only records whose upper nibble of dif is clear are taken. The first record
                    // matching neither case ends the loop, so later records are ignored, and a
                    // repeated volume record overwrites the earlier one.
                    vif == 0x78 && (dif and 0xf0) == 0 -> fabrication = difValue(c, dif)
                    (vif and 0xf8) == 0x10 && (dif and 0xf0) == 0 -> {
                        // VIFs 0x10–0x17 give volume with exponent (n−6): 0x13 gives 0.001 m3. So
                        // dif 0x0C with "45230100" reads "00012345", which becomes 12345 × 0.001 =
                        // 12.345.
                        factor = 10.0.pow((vif and 0x07) - 6)
                        units = "m3"
                        volume = num(difValue(c, dif)) * factor
                    }
                    else -> break
                }
            }
            // With no volume record, volume and factor stay 0.0 and units stay empty.
            EcoEncoder(h.serial, h.manufacturer, h.version, h.medium, h.access, h.status,
                signature, fabrication, volume, factor, units)
        } catch (e: Exception) { null }
    }

    // ── Sonico ────────────────────────────────────────────────────────────────

    fun sonico(packet: String): Sonico? {
        return try {
            val c = Cursor(packet.trim())
            val h = header(c, true) ?: return null
            // Sonico frames have no signature; two configuration bytes follow the header directly.
            val config1 = c.nextByte()
            val config2 = c.nextByte()

            val cumDif = c.nextByte()
            val cumUnit = c.nextByte()
            val cumulative: Double; val cumFactor: Double; val cumUnits: String
            when (cumUnit) {
                0x13 -> { cumFactor = 0.001; cumUnits = "m3" }
                0x12 -> { cumFactor = 0.0001; cumUnits = "m3" }
                // The US-gallon codings carry extension bytes: 0x90 skips one and 0x93 skips two
                // before the value.
                0x90 -> { c.skip(2); cumFactor = 0.001; cumUnits = "usgal" }
                0x93 -> { c.skip(4); cumFactor = 0.0001; cumUnits = "usgal" }
                else -> { cumFactor = 1.0; cumUnits = "unknown" }
            }
            // Example: raw 12345 with VIF 0x13 gives 12.345 m3. roundTo removes the float noise
            // that the multiplication adds.
            cumulative = roundTo(num(difValue(c, cumDif)) * cumFactor, cumFactor)

            val flowDif = c.nextByte()
            val flow: Double; val flowFactor: Double; val flowUnits: String
            // The flow VIF is consumed here as the when subject.
            when (c.nextByte()) {
                0x47 -> { flowFactor = 1.0; flowUnits = "m3/min" }
                0x3b -> { flowFactor = 0.001; flowUnits = "m3/h" }
                0x3e -> { flowFactor = 1.0; flowUnits = "m3/h" }
                0x44 -> { flowFactor = 0.001; flowUnits = "m3/min" }
                // Skips one byte, reads the unit selector, then skips one more byte before the
                // value.
                0x93 -> {
                    c.skip(2)
                    flowFactor = 1.0
                    flowUnits = when (c.nextByte()) { 0x21 -> "usgal/min"; 0x22 -> "usgal/h"; else -> "unknown" }
                    c.skip(2)
                }
                else -> { flowFactor = 1.0; flowUnits = "unknown" }
            }
            // The value is read with the DIF saved before the VIF handling, which has already
            // moved the cursor past any extension bytes.
            flow = roundTo(num(difValue(c, flowDif)) * flowFactor, flowFactor)

            // These are the clock record's DIF and VIF, which are not checked.
            c.nextByte(); c.nextByte() // two bytes ahead of the clock value
            // The four clock bytes come minute first; date() takes them month first.
            val clock = date(c.take(8).let { it.substring(6, 8) + it.substring(4, 6) + it.substring(2, 4) + it.substring(0, 2) })

            val forwardDif = c.nextByte()
            val forward: Double; val forwardFactor: Double; val forwardUnits: String
            // The VIF and the byte after it are both consumed, whatever the VIF is.
            val fu = c.nextByte(); val ff = c.nextByte()
            when (fu) {
                0x92 -> { forwardFactor = 0.0001; forwardUnits = "m3" }
                // Skips one more byte than the other codings before the value.
                0x90 -> { c.skip(2); forwardFactor = 0.001; forwardUnits = "usgal" }
                0x93 -> when (ff) {
                    0x3b -> { forwardFactor = 0.001; forwardUnits = "m3" }
                    // Skips two more bytes before the value.
                    0xbd -> { c.skip(4); forwardFactor = 0.0001; forwardUnits = "usgal" }
                    else -> { forwardFactor = 1.0; forwardUnits = "unknown" }
                }
                else -> { forwardFactor = 1.0; forwardUnits = "unknown" }
            }
            forward = roundTo(num(difValue(c, forwardDif)) * forwardFactor, forwardFactor)

            val reverseDif = c.nextByte()
            val reverse: Double; val reverseFactor: Double; val reverseUnits: String
            val ru = c.nextByte(); val rf = c.nextByte()
            when (ru) {
                // Mirrors the forward record, except that the m3 case matches 0x3c instead of
                // 0x3b.
                0x92 -> { reverseFactor = 0.0001; reverseUnits = "m3" }
                0x90 -> { c.skip(2); reverseFactor = 0.001; reverseUnits = "usgal" }
                0x93 -> when (rf) {
                    0x3c -> { reverseFactor = 0.001; reverseUnits = "m3" }
                    0xbd -> { c.skip(4); reverseFactor = 0.0001; reverseUnits = "usgal" }
                    else -> { reverseFactor = 1.0; reverseUnits = "unknown" }
                }
                else -> { reverseFactor = 1.0; reverseUnits = "unknown" }
            }
            reverse = roundTo(num(difValue(c, reverseDif)) * reverseFactor, reverseFactor)

            // The byte after the DIF is skipped as the VIF.
            val ambDif = c.nextByte(); c.nextByte()                           // ambient temp
            var amb = num(difValue(c, ambDif))
            // A 16-bit temperature is in hundredths: 2150 becomes 21.5. Other codings are used
            // unscaled.
            if (ambDif == 2) amb /= 100
            val medDif = c.nextByte(); c.nextByte()                           // medium temp
            var med = num(difValue(c, medDif))
            if (medDif == 2) med /= 100

            // Two bytes after the DIF are skipped before the alarm value.
            val alarmDif = c.nextByte(); c.nextByte(); c.nextByte()
            val alarm = num(difValue(c, alarmDif)).toLong()                  // alarm data
            val batteryDif = c.nextByte(); c.nextByte(); c.nextByte()
            val battery = num(difValue(c, batteryDif)).toInt()               // battery life
            // Two bytes are skipped, and the meter data is one raw byte that does not go through
            // difValue().
            c.nextByte(); c.nextByte()
            val meterData = c.nextByte()                                      // meter data

            // Bytes left after the meter data, such as the checksum, are not read.
            Sonico(h.serial, h.manufacturer, h.version, h.medium, h.access, h.status,
                config1, config2, cumulative, cumFactor, cumUnits,
                flow, flowFactor, flowUnits, clock,
                forward, forwardFactor, forwardUnits, reverse, reverseFactor, reverseUnits,
                amb, med, alarm, battery, meterData)
        } catch (e: Exception) { null }
    }
}
