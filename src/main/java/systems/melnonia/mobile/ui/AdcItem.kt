/*
 * Builds a lazy-list item lambda with one tool button; clicking it calls toolGetAdc on the
 * session, and busy.value is read each composition.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import systems.melnonia.mobile.session.LoggerSession

internal fun adcItem(
    session: LoggerSession,
    busy: State<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ToolButton("Get ADC readings", busy.value) { session.toolGetAdc() }
}
