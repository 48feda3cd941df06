/*
 * Shows the logger's clock string from the setup in one row labelled as UTC, without any
 * reformatting.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class LoggerClockItem(private val s: LoggerSetup) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Logger clock (UTC)", s.clock)
        }
}
