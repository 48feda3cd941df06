/*
 * Works out which logger settings to suggest for a sensor type and application code, by comparing
 * the current setup against target values and returning a prompt plus the writes needed to reach
 * them. Each suggested change is a Write that pairs a suspend call on LoggerCommands with a pure
 * function giving the matching updated LoggerSetup, so a caller can send the change to the device
 * and mirror it locally. The object holds no state, and writes are listed in the order they are
 * built. The generator changes shared by several codes come from modbusGenerator.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * Application-type recommendations: suggested logger settings for a sensor
 * type and application code, each with the commands and local setup changes
 * that apply them.
 */
object Recommendations {

    /**
     * One setting change: run sends it to the logger and returns that command's outcome, while
     * apply builds a copy of the setup carrying the same value.
     */
    class Write(
        val label: String,
        val run: suspend (LoggerCommands) -> LoggerCommands.Outcome<*>,
        val apply: (LoggerSetup) -> LoggerSetup,
    )

    /**
     * writes may be empty: code 41 with the generator already set returns only a notice, with an
     * empty question and no writes.
     */
    class Recommendation(
        val notice: String?,
        val question: String,
        val writes: List<Write>,
    )

    /**
     * Returns null for any device type other than the CDS545/551 Modbus or CDS546/552 loop
     * sensors.
     */
    fun forApplication(
        type: DeviceType,
        code: Int,
        s: LoggerSetup,
    ): Recommendation? {
        /**
         * A type in neither group gets no recommendation at all, whatever the code.
         */
        val modbusSensor = type == DeviceType.CDS545 || type == DeviceType.CDS551
        val loopSensor = type == DeviceType.CDS546 || type == DeviceType.CDS552
        if (!loopSensor && !modbusSensor) return null

        /**
         * Snapshot of the current loop settings that the code branches below test against.
         */
        val loop = s.loop

        /**
         * Code 40 applies only to loop sensors; for a Modbus sensor it matches no branch below and
         * yields null.
         */
        if (loopSensor && code == 40) {
            // The period is tested for exact equality, so any other value, such as 5 or 0,
            // triggers the suggestion.
            if (s.datalogPeriod != 1) {
                return Recommendation(
                    notice = null,
                    question = "This application type works best with the datalog period set to 1 minute. Apply this change?",
                    writes = listOf(
                        Write("Datalog period", { it.setDatalogPeriod(1) }) { s -> s.copy(datalogPeriod = 1) },
                    ),
                )
            }
            // A loop sensor with code 40 and the period already at 1 needs no change.
            return null
        }

        /**
         * Loop sensors get recommendations only for codes 40 and 42; every other code returns
         * null here, so the branches below apart from 42 apply only to Modbus sensors.
         */
        if (loopSensor && code != 42) return null

        /**
         * Any code without a branch here, or a branch whose settings already match, falls through
         * to the final null.
         */
        when (code) {
            // Code 42 applies its settings whatever the current values are. Each alarm write
            // passes the same value for the alarm point and its hysteresis.
            42 -> return Recommendation(
                notice = "For this application type the logger needs a +-9.5 V to 4-20 mA converter (CDS564) installed.",
                question = "Apply the default 4-20 mA interface settings for the converter (loop power 0.3 s, range -9.5 to 9.5 V, high alarm -0.85 V, low alarm -1.2 V)?",
                writes = listOf(
                    Write("Generator delay", { it.setGeneratorDelay("", 0.3) }) { s ->
                        s.copy(loop = s.loop.copy(generatorDelay = 0.3))
                    },
                    Write("Generator mode", { it.setGeneratorMode("", "LOOP") }) { s ->
                        s.copy(loop = s.loop.copy(generatorMode = "LOOP"))
                    },
                    Write("Loop low", { it.setLoopLow("", -9.5) }) { s ->
                        s.copy(loop = s.loop.copy(low = -9.5))
                    },
                    Write("Loop high", { it.setLoopHigh("", 9.5) }) { s ->
                        s.copy(loop = s.loop.copy(high = 9.5))
                    },
                    Write("Loop units", { it.setLoopUnits("", "V") }) { s ->
                        s.copy(loop = s.loop.copy(units = "V"))
                    },
                    Write("High alarm", { it.setLoopHighAlarm("", 11.28421, 11.28421) }) { s ->
                        s.copy(loop = s.loop.copy(highAlarmMa = 11.28421, highHystMa = 11.28421))
                    },
                    Write("Low alarm", { it.setLoopLowAlarm("", 10.98947, 10.98947) }) { s ->
                        s.copy(loop = s.loop.copy(lowAlarmMa = 10.98947, lowHystMa = 10.98947))
                    },
                ),
            )

            // Only an exact delay of 2.0 counts as already set, so 3.0 with MODBUS still gets the
            // 2 second suggestion; the notice is returned in both cases.
            41 -> if (loop.generatorDelay == 2.0 && loop.generatorMode == "MODBUS") {
                return Recommendation(
                    notice = "For this application type the logger must have been modified to output 5 V on the generator.",
                    question = "",
                    writes = emptyList(),
                )
            } else return Recommendation(
                notice = "For this application type the logger must have been modified to output 5 V on the generator.",
                question = "This sensor type works best with the generator set to Modbus power with a 2 second delay. Apply this change?",
                writes = modbusGenerator(2.0),
            )

            44, 45, 46 -> {
                // A lower bound, not an exact match: a delay of 1.0 with MODBUS returns null,
                // while 0.3, or any delay with another mode, suggests 0.5.
                if (loop.generatorDelay < 0.5 || loop.generatorMode != "MODBUS") {
                    return Recommendation(
                        notice = null,
                        question = "This sensor type works best with the generator set to Modbus power with a 0.5 second delay. Apply this change?",
                        writes = modbusGenerator(0.5),
                    )
                }
            }

            // Unlike codes 44 to 46, this needs exactly 0.5, so a delay of 1.0 with MODBUS is
            // still brought down to 0.5.
            37 -> if (loop.generatorDelay != 0.5 || loop.generatorMode != "MODBUS") {
                return Recommendation(
                    notice = null,
                    question = "This sensor type works best with the generator set to Modbus power with a 0.5 second delay. Apply this change?",
                    writes = modbusGenerator(0.5),
                )
            }

            // Builds one recommendation from up to two independent checks, collecting the writes
            // and the matching phrases in step.
            36 -> {
                val writes = mutableListOf<Write>()
                val parts = mutableListOf<String>()
                if (loop.generatorDelay < 7.0 || loop.generatorMode != "MODBUS") {
                    writes += modbusGenerator(7.0)
                    // Example: delay 2.0 with MODBUS and a period of 15 adds both parts, giving
                    // writes for generator delay, generator mode and datalog period, and a
                    // question joining both phrases with " and the ".
                    parts += "generator to Modbus power with a 7 second delay"
                }
                if (s.datalogPeriod < 60) {
                    writes += Write("Datalog period", { it.setDatalogPeriod(60) }) { s ->
                        s.copy(datalogPeriod = 60)
                    }
                    parts += "datalog period to 60 minutes"
                }
                // When both checks already pass, no recommendation is made and the method returns
                // null below.
                if (writes.isNotEmpty()) {
                    return Recommendation(
                        notice = null,
                        question = "This sensor type works best with the " +
                            parts.joinToString(" and the ") + ". Apply this change?",
                        writes = writes,
                    )
                }
            }
        }
        /**
         * Reached by codes with no branch and by branches whose current settings already match.
         */
        return null
    }

    // Writes that switch the generator to Modbus power with the given delay.
    private fun modbusGenerator(delay: Double) = listOf(
        Write("Generator delay", { it.setGeneratorDelay("", delay) }) { s ->
            s.copy(loop = s.loop.copy(generatorDelay = delay))
        },
        Write("Generator mode", { it.setGeneratorMode("", "MODBUS") }) { s ->
            s.copy(loop = s.loop.copy(generatorMode = "MODBUS"))
        },
    )
}
