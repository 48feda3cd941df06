/*
 * Builds a lazy-list item with a single tool button labelled with the sensor test's name.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import systems.melnonia.mobile.protocol.sensors.SensorTest
import systems.melnonia.mobile.session.LoggerSession

/**
 * A non-null confirm only stores the test in confirmSensor, so runSensorTest is not called here; a
 * null confirm runs the test at once.
 */
internal fun sensorTestItem(
    test: SensorTest,
    session: LoggerSession,
    busy: State<Boolean>,
    confirmSensor: MutableState<SensorTest?>,
): @Composable LazyItemScope.() -> Unit = {
    ToolButton(test.name, busy.value) {
        // Tests that need confirmation go through the dialog first
        if (test.confirm != null) confirmSensor.value = test else session.runSensorTest(test)
    }
}
