/*
 * Renders the firmware status for a ready session from the current FirmwareInfo, turning each
 * status into one sentence built from the installed version and the published entry. When an
 * upgrade is available and the published entry has notes that are not blank, a second, smaller
 * line shows those notes under the status sentence.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import systems.melnonia.mobile.session.FirmwareInfo
import systems.melnonia.mobile.session.FirmwareInfo.Status
import systems.melnonia.mobile.session.SessionState

@Composable
internal fun LazyItemScope.ToolsTabFirmwareStatus(
    state: SessionState.Ready,
    firmware: State<FirmwareInfo?>,
) {
    // The value is read once, so the status sentence and the notes check use the same snapshot.
    // Reading the State inside the composable also makes it recompose when the firmware info
    // changes.
    val info = firmware.value
    val statusText = when (info?.status) {
        // A null info is shown the same way as a check that is still running.
        null, Status.CHECKING -> "Checking the published firmware list…"
        Status.UP_TO_DATE -> "Installed " + info.installed + ". This is the current version."
        Status.UPGRADE_AVAILABLE -> {
            val installed = info.installed
            // Only this branch replaces a blank installed version with "unknown". For example,
            // installed "" and published "2.1" give "Installed unknown. Version 2.1 is available."
            val installedText = if (installed.isBlank()) "unknown" else installed
            "Installed " + installedText + ". Version " + info.entry?.version + " is available."
        }
        Status.LOGGER_NEWER -> "Installed " + info.installed + ". The published version is " + info.entry?.version + ", so this logger is newer than the list."
        // The logger type is named by its code from the session state, not from the firmware info.
        Status.NOT_PUBLISHED -> "Installed " + info.installed + ". No firmware is published for " + state.type.code + "."
        Status.LIST_UNAVAILABLE -> "Installed " + info.installed + ". The firmware list could not be fetched. Connect the phone to the internet and check again."
    }
    Column {
        Text(
            text = statusText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Release notes are only shown when an upgrade is offered
        val notes = if (info?.status == Status.UPGRADE_AVAILABLE) info.entry?.notes?.takeUnless { it.isBlank() } else null
        if (notes != null) {
            Text(
                text = notes,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
