/*
 * Converts Intel HEX text into a fixed-size image and turns that image into per-block wire lines.
 * parse validates each record's length and checksum and copies data bytes into a 0xFF-filled array
 * of IMAGE_SIZE bytes. blockHex then renders any 1024-byte slice of that array as uppercase hex
 * for FirmwareFlasher.
 */
package systems.melnonia.mobile.firmware

/**
 * Intel HEX parsing and the 2048-character wire lines the bootstrap loader expects.
 */
object IntelHex {
    const val IMAGE_SIZE = 0xF800
    const val BLOCK_SIZE = 1024
    /**
     * 62 × 1024 = 63488 = 0xF800, so the blocks exactly tile IMAGE_SIZE.
     */
    const val BLOCK_COUNT = 62 // 0x0000..0xF800

    private const val HEX = "0123456789ABCDEF"

    class ParseError(message: String) : Exception(message)

    /** Parse an Intel HEX image into a byte array of size [IMAGE_SIZE], 0xFF-filled. */
    @Throws(ParseError::class)
    fun parse(text: String): ByteArray {
        val image = ByteArray(IMAGE_SIZE) { 0xFF.toByte() }
        var dataRecords = 0
        for ((index, line) in text.lineSequence().withIndex()) {
            val trimmed = line.trim()
            // Lines without a leading colon, including blank ones, are skipped silently.
            if (!trimmed.startsWith(":")) continue
            // Eleven characters is the smallest record: colon, count, four-digit address, type and
            // checksum.
            if (trimmed.length < 11) throw ParseError("Line ${index + 1} is too short")
            val count = trimmed.hex(1, 2, index)
            val address = trimmed.hex(3, 4, index)
            val type = trimmed.hex(7, 2, index)
            // A record with count 16 needs at least 11 + 32 = 43 characters.
            if (trimmed.length < 11 + count * 2) throw ParseError("Line ${index + 1} is shorter than its length byte")
            if (!checksumOk(trimmed)) throw ParseError("Checksum error on line ${index + 1}")
            when (type) {
                0x00 -> {
                    // Records starting outside the image are skipped.
                    if (address >= IMAGE_SIZE) continue
                    // A record that starts inside the image but runs past 0xF800 keeps only its
                    // in-range bytes.
                    for (i in 0 until count) {
                        val target = address + i
                        if (target < IMAGE_SIZE) {
                            image[target] = trimmed.hex(9 + i * 2, 2, index).toByte()
                        }
                    }
                    dataRecords++
                }
                // An end-of-file record stops parsing, and any lines after it are never read.
                0x01 -> break
                else -> Unit // other record types are ignored
            }
        }
        if (dataRecords == 0) throw ParseError("No data records found")
        return image
    }

    /** This 1024-byte block's wire line: 2048 uppercase hex characters. */
    fun blockHex(image: ByteArray, block: Int): String {
        val builder = StringBuilder(BLOCK_SIZE * 2)
        val base = block * BLOCK_SIZE
        for (i in base until base + BLOCK_SIZE) {
            // The mask undoes sign extension, so byte -1 becomes 255 and renders as "FF".
            val byte = image[i].toInt() and 0xFF
            builder.append(HEX[byte ushr 4]).append(HEX[byte and 0x0F])
        }
        return builder.toString()
    }

    @Throws(ParseError::class)
    private fun String.hex(start: Int, len: Int, lineIndex: Int): Int =
        substring(start, start + len).toIntOrNull(16)
            ?: throw ParseError("Bad hex on line ${lineIndex + 1}")

    private fun checksumOk(line: String): Boolean {
        var sum = 0
        var i = 1
        // Every hex pair after the colon is summed, including the checksum itself. A leftover
        // single character is ignored, and a valid record sums to zero modulo 256.
        while (i + 1 < line.length) {
            sum += line.substring(i, i + 2).toIntOrNull(16) ?: return false
            i += 2
        }
        return sum and 0xFF == 0
    }
}
