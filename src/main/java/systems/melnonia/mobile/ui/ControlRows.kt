package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import systems.melnonia.mobile.session.LoggerSession

/** The Status tab's global controls: Refresh and Re-read setup (see [ActionsItem]). */
@Composable
internal fun LazyItemScope.ControlRows(session: LoggerSession, busy: Boolean) {
    with(ActionsItem(session, rememberUpdatedState(busy))) { Content() }
}
