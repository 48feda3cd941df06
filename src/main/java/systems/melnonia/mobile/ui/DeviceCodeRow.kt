/*
 * Renders one InfoRow labelled Device code that shows the setup's device code unchanged, with mono
 * passed as true.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class DeviceCodeRow(private val setup: LoggerSetup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow("Device code", setup.deviceCode, mono = true)
    }
}
