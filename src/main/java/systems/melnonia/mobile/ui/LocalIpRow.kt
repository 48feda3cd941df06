/*
 * Renders one InfoRow labelled Local IP with the setup's local address, mono true.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class LocalIpRow(private val setup: LoggerSetup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // ifBlank turns an empty or whitespace-only address, such as "" or "  ", into the text
        // none.
        InfoRow("Local IP", setup.localIp.ifBlank { "none" }, mono = true)
    }
}
