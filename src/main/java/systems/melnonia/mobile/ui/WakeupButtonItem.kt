package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import systems.melnonia.mobile.session.LoggerSession

/** Button that wakes up the logger. */
internal fun wakeupButtonItem(
    session: LoggerSession,
    busy: State<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ToolButton("Wakeup logger", busy.value) { session.wakeup() }
}
