/*
 * Shows the power source in one row: "Battery" when the setup's onBattery flag is true, otherwise
 * "Mains".
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class SourceItem(private val s: LoggerSetup) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Source", if (s.onBattery) "Battery" else "Mains")
        }
}
