/*
 * Shows a group heading that reports whether Bluetooth security is on or off, read from the ready
 * session's securityOn flag.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.session.SessionState

@Composable
internal fun LazyItemScope.ToolsTabBluetoothLabel(state: SessionState.Ready) {
    GroupLabel("Bluetooth security: " + (if (state.securityOn) "on" else "off"))
}
