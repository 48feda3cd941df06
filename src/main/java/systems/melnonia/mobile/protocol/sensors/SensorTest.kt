package systems.melnonia.mobile.protocol.sensors

import systems.melnonia.mobile.device.DeviceType
import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * One repeatable on-device self-test. [run] drives the logger and returns the
 * results as label/value pairs.
 */
class SensorTest(
    /** Stable identifier of the test. */
    val id: String,
    /** Human-readable label shown in the UI. */
    val name: String,
    /** Board types this test applies to (see [DeviceType]). */
    val types: Set<DeviceType>,
    /**
     * When non-null, shown to the user, who must confirm before running this test.
     */
    val confirm: String? = null,
    /** Shown under the test's button. */
    val description: String = "",
    val run: suspend (LoggerCommands) -> LoggerCommands.Outcome<List<Pair<String, String>>>,
)
