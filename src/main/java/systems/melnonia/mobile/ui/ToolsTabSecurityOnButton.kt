/*
 * Adds a tool button whose click only sets confirmSecurity to true, which records a request to
 * turn Bluetooth security on.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ToolsTabSecurityOnButton(
    busy: State<Boolean>,
    confirmSecurity: MutableState<Boolean?>,
) {
    ToolButton("Turn Bluetooth security on", busy.value) { confirmSecurity.value = true }
}
