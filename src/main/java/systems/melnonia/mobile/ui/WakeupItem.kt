/*
 * Shows the setup's wakeup period in one row labelled Next wakeup, wording 30 as "every 30 min".
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class WakeupItem(private val s: LoggerSetup) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Next wakeup", "every ${s.wakeupPeriod} min")
        }
}
