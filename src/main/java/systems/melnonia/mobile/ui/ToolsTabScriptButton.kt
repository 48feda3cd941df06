/*
 * Adds a tool button labelled with a factory-defaults script's name. Clicking it only stores that
 * script in confirmScript and does not run anything directly.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import systems.melnonia.mobile.device.FactoryDefaults

@Composable
internal fun LazyItemScope.ToolsTabScriptButton(
    script: FactoryDefaults.Script,
    busy: State<Boolean>,
    confirmScript: MutableState<FactoryDefaults.Script?>,
) {
    ToolButton(script.name, busy.value) { confirmScript.value = script }
}
