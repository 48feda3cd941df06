/*
 * Renders one InfoRow labelled Firmware that shows the setup's firmware version string unchanged,
 * with mono passed as false.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class FirmwareRow(private val setup: LoggerSetup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow("Firmware", setup.firmwareVersion, mono = false)
    }
}
