/*
 * Shows the configured power mode of a LoggerSetup in one label/value row, using the mode's label
 * text unchanged.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class ConfiguredModeItem(private val s: LoggerSetup) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Configured mode", s.powerMode.label)
        }
}
