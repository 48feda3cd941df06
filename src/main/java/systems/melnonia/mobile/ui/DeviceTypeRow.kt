/*
 * Renders one InfoRow labelled Device type from a Ready session state, showing the title of its
 * type, with mono false.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.session.SessionState

internal class DeviceTypeRow(private val state: SessionState.Ready) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow("Device type", state.type.title, mono = false)
    }
}
