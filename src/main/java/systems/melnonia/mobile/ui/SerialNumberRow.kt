/*
 * Renders one InfoRow labelled Serial number that shows the setup's serial number unchanged, with
 * mono passed as true.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class SerialNumberRow(private val setup: LoggerSetup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow("Serial number", setup.serialNumber, mono = true)
    }
}
