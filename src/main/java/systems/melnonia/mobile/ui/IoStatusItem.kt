/*
 * Builds a lazy-list item lambda with one tool button; clicking it calls toolGetIoStatus on the
 * session, and busy.value is read each composition.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import systems.melnonia.mobile.session.LoggerSession

internal fun ioStatusItem(
    session: LoggerSession,
    busy: State<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ToolButton("Get IO status", busy.value) { session.toolGetIoStatus() }
}
