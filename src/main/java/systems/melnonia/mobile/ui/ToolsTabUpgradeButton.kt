package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import systems.melnonia.mobile.session.FirmwareInfo

@Composable
internal fun LazyItemScope.ToolsTabUpgradeButton(
    firmware: State<FirmwareInfo?>,
    busy: State<Boolean>,
    confirmUpgrade: MutableState<Boolean?>,
) {
    // Reading the State here makes the label recompose when the published entry changes.
    // Only records a pending upgrade request.
    ToolButton("Upgrade firmware to " + firmware.value?.entry?.version, busy.value) { confirmUpgrade.value = true }
}
