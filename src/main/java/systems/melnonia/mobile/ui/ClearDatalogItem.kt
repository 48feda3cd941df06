/*
 * Builds a lazy-list item whose button only sets confirmClear to true; nothing here clears the
 * datalog itself.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun clearDatalogItem(
    busy: State<Boolean>,
    confirmClear: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ToolButton("Clear datalog", busy.value) { confirmClear.value = true }
}
