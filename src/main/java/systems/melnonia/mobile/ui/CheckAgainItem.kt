package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import systems.melnonia.mobile.session.LoggerSession

// ─── Check again: manually re-run the firmware check.
internal fun checkAgainItem(
    session: LoggerSession,
    busy: State<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ToolButton("Check again", busy.value) { session.recheckFirmware() }
}
