package systems.melnonia.mobile.protocol

/**
 * Decoding of hex-encoded Modbus values from logger replies.
 */
object Modbus {

    /** A hex reply addressed by spec positions. */
    class Frame(val hex: String) {
        /** Slice of [len] chars at spec position [pos]; positions are counted from 9 chars before the reply start. */
        fun mid(pos: Int, len: Int): String {
            // Example: mid(12, 4) returns hex[3 until 7]; any position below 9 throws.
            val s = pos - 9
            if (s < 0 || s + len > hex.length)
                throw IllegalArgumentException("Reply too short for position $pos")
            return hex.substring(s, s + len)
        }

        /** The data region for a spec position, 14 chars further on than [mid]. */
        fun data(pos: Int, len: Int): String = mid(14 + pos, len)
    }

    private fun bytes(hex: String): IntArray {
        // An odd trailing hex character is ignored; a non-hex pair throws NumberFormatException.
        return IntArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16) }
    }

    private fun fFromLe(b0: Int, b1: Int, b2: Int, b3: Int): Double {
        // b0 is the least significant byte, so big-endian 3F800000 is passed reversed and yields
        // 1.0.
        val bits = b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        return java.lang.Float.intBitsToFloat(bits).toDouble()
    }

    // ---- float32 byte orders ----

    /** IEEE-754 float32 from big-endian hex. */
    fun float(hex8: String): Double = bytes(hex8).let { fFromLe(it[3], it[2], it[1], it[0]) }

    /** IEEE-754 float32 with the bytes of each 16-bit word swapped. */
    fun customFloat(hex8: String): Double = bytes(hex8).let { fFromLe(it[2], it[3], it[0], it[1]) }

    /** IEEE-754 float32 with the two 16-bit words swapped. */
    fun reverseFloat(hex8: String): Double = bytes(hex8).let { fFromLe(it[1], it[0], it[3], it[2]) }

    /** Word-swapped float32 starting at packet index [o]. */
    fun wordSwappedFloat(packet: IntArray, o: Int): Double =
        fFromLe(packet[o + 1], packet[o], packet[o + 3], packet[o + 2])

    /** Word-swapped int32 starting at packet index [o]. */
    fun wordSwappedInt32(packet: IntArray, o: Int): Int =
        packet[o + 1] or (packet[o] shl 8) or (packet[o + 3] shl 16) or (packet[o + 2] shl 24)

    /** IEEE-754 double from a big-endian 16-hex-char slice. */
    fun double(hex16: String): Double = java.lang.Double.longBitsToDouble(hex16.toULong(16).toLong())

    // ---- Int32 — two's-complement ----

    /** Two's-complement signed int32 from the given hex slice. */
    fun int32(hex8: String): Int {
        // Parsed as Long so values above 7FFFFFFF don't fail; toInt keeps the low 32 bits, so
        // FFFFFFFF gives -1.
        val bits = hex8.toLong(16)
        return bits.toInt()
    }

    /**
     * Int16 from a Modbus register response: hex is big-endian; the value is a two's-complement
     * 16-bit signed int (so `FF9C` → -100).
     */
    fun int16(hex4: String): Int {
        val raw = hex4.toInt(16)
        return raw.toShort().toInt()
    }

    /** Unsigned 16-bit value. */
    fun uint16(hex4: String): Int = hex4.toInt(16)

    /** Byte values of a hex reply, trimmed first. */
    fun packet(hex: String): IntArray {
        // Surrounding whitespace would otherwise shift the two-character byte pairing.
        val clean = hex.trim()
        return bytes(clean)
    }

    /**
     * Total from 16 hex chars: the first 8 are the whole part and the last 8 the billionths, both
     * read as signed int32 (`int32 + int32 * 1e-9`).
     */
    fun totalType(hex16: String): Double {
        // Example: 0000000A1DCD6500 gives 10 + 500000000 × 1e-9 = 10.5.
        val hi = int32(hex16.substring(0, 8)).toDouble()
        val lo = int32(hex16.substring(8, 16))
        return hi + lo * 1e-9
    }
}
