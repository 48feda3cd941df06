/*
 * Shows the battery level in one label/value row, writing a percent of 87 as "87%".
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BatteryItem(private val percent: Int) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Battery", "$percent%")
        }
}
