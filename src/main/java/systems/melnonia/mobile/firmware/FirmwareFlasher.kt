/*
 * Flashes a firmware image through a bootstrap loader inside link.raw's block. It first sends a
 * carriage return and waits for a '>' prompt, then walks every block in order. For each block it
 * writes the offset and hex line, then reads the block back and compares it. The progress callback
 * is called before connecting and before each attempt. Any block that fails every attempt ends the
 * run with Failed, and the remaining blocks are not sent.
 */
package systems.melnonia.mobile.firmware

import kotlinx.coroutines.delay
import systems.melnonia.mobile.protocol.PacketLink

/**
 * Bootstrap-loader flashing: 62 blocks of 1024 bytes, offset 0x0000..0xF800. Up to
 * [ATTEMPTS] programming attempts per block, each followed by an immediate readback
 * that must match what was written. No reboot at the end.
 */
class FirmwareFlasher(private val link: PacketLink) {

    data class Progress(val block: Int, val total: Int, val attempt: Int, val phase: String)

    sealed class Result {
        data class Done(val loaderVersion: Int, val retries: Int) : Result()
        /**
         * block is null when the loader never answered, and is the zero-based block index
         * otherwise.
         */
        data class Failed(val message: String, val block: Int?) : Result()
    }

    suspend fun flash(image: ByteArray, progress: (Progress) -> Unit): Result =
        link.raw {
            progress(Progress(0, IntelHex.BLOCK_COUNT, 1, "Connecting to the bootstrap loader"))
            delay(500)
            drain()
            write("\r")
            val greeting = readUntil(REPLY_TIMEOUT_MS) { it.contains('>') }
            if (!greeting.contains('>')) {
                return@raw Result.Failed(
                    "The bootstrap loader did not answer. Reset the logger to continue.", null)
            }
            // The two characters after the first one are read as a decimal version, so "x17>"
            // gives 17; anything non-numeric gives 0.
            val loaderVersion = greeting.drop(1).take(2).trim().toIntOrNull() ?: 0

            var retries = 0
            for (block in 0 until IntelHex.BLOCK_COUNT) {
                val hex = IntelHex.blockHex(image, block)
                // The offset is the block index in hex, not a byte address: block 10 becomes "0A"
                // and block 61 becomes "3D".
                val offset = block.toString(16).uppercase().padStart(2, '0')
                var done = false
                for (attempt in 1..ATTEMPTS) {
                    progress(Progress(block, IntelHex.BLOCK_COUNT, attempt, "Programming and verifying"))
                    // retries is a running total of extra attempts across all blocks, not a
                    // per-block count.
                    if (attempt > 1) retries++
                    // Program the block, then read it back for comparison.
                    write(">"); delay(100)
                    write("$offset$hex\r"); delay(20)
                    val reply = readUntil(REPLY_TIMEOUT_MS) { it.contains('>') }
                    if (reply.contains('>')) {
                        write("<$offset\r")
                        val echo = readUntil(REPLY_TIMEOUT_MS) { it.contains('>') }
                        // Only the echo text before the first carriage return must equal the
                        // 2048-character line that was sent.
                        if (echo.substringBefore('\r') == hex) {
                            done = true
                            break
                        }
                    }
                    // This pause also runs after the final failed attempt, before the failure is
                    // returned.
                    delay(500)
                }
                if (!done) {
                    return@raw Result.Failed(
                        "Block ${block + 1} of ${IntelHex.BLOCK_COUNT} could not be verified " +
                                "after $ATTEMPTS attempts.", block)
                }
            }
            Result.Done(loaderVersion, retries)
        }

    companion object {
        const val ATTEMPTS = 3
        const val REPLY_TIMEOUT_MS = 2000L
    }
}
