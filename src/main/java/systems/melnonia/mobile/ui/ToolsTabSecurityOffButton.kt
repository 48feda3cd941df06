package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ToolsTabSecurityOffButton(
    busy: State<Boolean>,
    confirmSecurity: MutableState<Boolean?>,
) {
    val enabled = busy.value
    // Stores false as the pending request; the on button writes true into the same state.
    val onClick = { confirmSecurity.value = false }
    ToolButton("Turn Bluetooth security off", enabled, onClick)
}
