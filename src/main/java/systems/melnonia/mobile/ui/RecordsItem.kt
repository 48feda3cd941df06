/*
 * Shows how full the datalog is in one row, so a size of 120 and a max of 5000 reads "120 / 5000".
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class RecordsItem(private val s: LoggerSetup) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Records", "${s.datalogSize} / ${s.datalogMax}")
        }
}
