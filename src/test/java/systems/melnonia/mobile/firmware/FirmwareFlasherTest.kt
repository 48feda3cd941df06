/*
 * Runs FirmwareFlasher.flash over LinkRig's link, with the progress callback answering as the
 * bootstrap loader. During a Connecting phase the flash helper can send the loader's greeting
 * after a delay. For each block attempt it records the Progress, acknowledges, and returns a
 * readback chosen by the test. The cases cover a missing greeting, a readback that never matches,
 * and one block that needs a retry.
 */
package systems.melnonia.mobile.firmware

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.melnonia.mobile.firmware.FirmwareFlasher.Progress
import systems.melnonia.mobile.firmware.FirmwareFlasher.Result
import systems.melnonia.mobile.protocol.LinkRig
import systems.melnonia.mobile.stubs.ShadowLoggerDevice

/** The bootstrap loader's side is played by the test: the stand-in's loader never fails a block. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoggerDevice::class])
class FirmwareFlasherTest {
    private val r by lazy { LinkRig() }
    private val image = IntelHex.parse(":100000000C9434000C9434000C9434000C943400A0\n:00000001FF")

    @After fun tearDown() = r.close()

    @Test
    fun retriesABlockThatFailsVerifyAndGivesUpAfterThree() {
        r.mute()
        // This readback matches no block's hex, so verification fails on every attempt.
        val bad = "0".repeat(2048)
        assertEquals(Result.Failed("The bootstrap loader did not answer. Reset the logger to continue.", null),
            flash(greet = false) { bad })
        // Zero-based block 0 is reported to the user as Block 1, while Failed carries the index 0.
        assertEquals(Result.Failed("Block 1 of 62 could not be verified after 3 attempts.", 0), flash { bad })
        val seen = mutableListOf<Progress>()
        // Block 3 fails only on attempt 1, so attempt 2 passes and flashing goes on through every
        // block.
        assertEquals(Result.Done(7, 1), flash(seen) { p -> if (p.block == 3 && p.attempt == 1) bad else IntelHex.blockHex(image, p.block) })
        assertEquals(listOf(1, 2), seen.filter { it.block == 3 }.map { it.attempt })
        assertEquals(IntelHex.BLOCK_COUNT, seen.map { it.block }.distinct().size)
    }

    /** Flashes [image]; the loader greets when [greet], acknowledges each block and reads it back as [readback]. */
    private fun flash(seen: MutableList<Progress> = mutableListOf(), greet: Boolean = true, readback: (Progress) -> String) = r.run {
        FirmwareFlasher(r.link).flash(image) { p ->
            if (p.phase.startsWith("Connecting")) {
                // The greeting is launched, so the callback returns at once and the reply follows
                // 1200 ms later.
                if (greet) launch { delay(1200); r.reply("L07>") }
            } else {
                seen += p
                // Each block attempt gets one acknowledgement, then the readback followed by its
                // closing prompt.
                r.reply("OK>", readback(p) + "\r\n>")
            }
        }
    }
}
