/*
 * Adds a tool button whose click only sets confirmSecurity to false, which records a request to
 * turn Bluetooth security off.
 */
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
    ToolButton("Turn Bluetooth security off", busy.value) { confirmSecurity.value = false }
}
