package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import systems.melnonia.mobile.session.FirmwareInfo
import systems.melnonia.mobile.session.SessionState

/** The Tools tab's firmware status text (see [ToolsTabFirmwareStatus]). */
@Composable
internal fun LazyItemScope.FirmwareSection(ready: SessionState.Ready, firmware: FirmwareInfo?) {
    ToolsTabFirmwareStatus(ready, rememberUpdatedState(firmware))
}
