/*
 * Shows the setup's datalog period in one label/value row, wording a value of 15 as "every 15
 * min".
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class DatalogPeriodItem(private val s: LoggerSetup) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Datalog period", "every ${s.datalogPeriod} min")
        }
}
