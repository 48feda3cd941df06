/*
 * Shows the screen for a connected logger: a top bar with the logger's title, a Disconnect action,
 * four tabs and an optional read-progress strip, then the selected tab's content, then up to four
 * dialogs. Each LoggerSession flow is collected with lifecycle awareness, so every emission
 * recomposes the screen and shows or hides the matching part. Dialog buttons call back into the
 * session (apply, accept, decline, dismiss) rather than changing local state. While an upgrade is
 * in flight, meaning any non-null upgrade state except Refused, both Back and the Disconnect
 * button are blocked. The selected tab is held in saveable state, which the tab row and the
 * firmware dialog both write.
 */
package systems.melnonia.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState
import systems.melnonia.mobile.session.UpgradeState

/** Tab labels. */
private val tabs = listOf("Status", "Setup", "Tools", "Comms")

/**
 * Screen shown for a session in the Ready state; the state is passed through to the Status, Setup
 * and Tools tabs, and its type supplies the bar title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceScreen(session: LoggerSession, state: SessionState.Ready) {
    // Index into tabs, from 0 to 3; rememberSaveable keeps the selection across recreation, for
    // example rotation, and the firmware dialog's confirm button sets it to 2 (Tools).
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Null when nothing is being read; a non-null value adds the progress bar and caption under
    // the tabs.
    val reading by session.reading.collectAsStateWithLifecycle()
    val dnsPrompt by session.dnsPrompt.collectAsStateWithLifecycle()
    val recommendation by session.recommendation.collectAsStateWithLifecycle()
    val upgrade by session.upgrade.collectAsStateWithLifecycle()
    val firmwareAlert by session.firmwareAlert.collectAsStateWithLifecycle()
    // True for every upgrade state except null and Refused, so a refusal counts as finished and
    // disconnecting is allowed again.
    val upgrading = upgrade != null && upgrade !is UpgradeState.Refused

    // Back is always intercepted; it only disconnects when no upgrade is running.
    BackHandler {
        // BackHandler stays enabled, so during an upgrade Back is consumed and does nothing
        // instead of leaving the screen.
        if (!upgrading) {
            session.disconnect()
        }
    }
    // A re-lock with no remembered password asks here.
    PasswordPrompt(session)

    // The scaffold's content padding places the tab content below the top bar, whose height
    // changes when the progress strip appears.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Text(
                            state.type.title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    },
                    actions = {
                        TextButton(onClick = { session.disconnect() }, enabled = !upgrading) {
                            // An explicit text color overrides the button's own disabled color, so
                            // the disabled look is reproduced by dropping alpha to 0.4 while
                            // upgrading.
                            Text(
                                "Disconnect",
                                color =
                                    MaterialTheme.colorScheme.onSecondary.copy(
                                        alpha = if (upgrading) 0.4f else 1f,
                                    ),
                            )
                        }
                    },
                    colors =
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.secondary,
                            titleContentColor = MaterialTheme.colorScheme.onSecondary,
                            actionIconContentColor = MaterialTheme.colorScheme.onSecondary,
                        ),
                )
                // Tapping a tab only updates the saveable index, which selects the content branch
                // below.
                TabRow(selectedTabIndex = tab) {
                    tabs.forEachIndexed { index, label ->
                        Tab(
                            selected = tab == index,
                            onClick = { tab = index },
                            text = {
                                Text(
                                    label,
                                    style = MaterialTheme.typography.labelLarge,
                                    maxLines = 1,
                                    softWrap = false,
                                )
                            },
                        )
                    }
                }
                // The fraction guards total 0 so no division by zero occurs; for done 3 of total 8
                // the bar fills to 0.375.
                reading?.let { progress ->
                    LinearProgressIndicator(
                        progress = {
                            if (progress.total == 0) 0f else progress.done.toFloat() / progress.total
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // done is zero-based, so the caption names the item now being read; label
                    // "Channels", done 3, total 8 gives "Reading channels… (4 of 8)".
                    Text(
                        "Reading ${progress.label.lowercase()}… (${progress.done + 1} of ${progress.total})",
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Any index other than 0, 1 or 2 falls to the Comms tab, which is the only tab not
            // given the Ready state.
            when (tab) {
                0 -> StatusTab(session, state)
                1 -> SetupTab(session, state)
                2 -> ToolsTab(session, state)
                else -> CommsTab(session)
            }
        }
    }

    // Recommended settings: apply them when there are writes, otherwise just acknowledge.
    recommendation?.let { rec ->
        AlertDialog(
            onDismissRequest = { session.dismissRecommendation() },
            confirmButton = {
                if (rec.writes.isNotEmpty()) {
                    // The choice is offered only when the recommendation has writes; with none,
                    // the dialog is informational and has a single OK.
                    TextButton(onClick = { session.applyRecommendation() }) { Text("Apply settings and reboot") }
                } else {
                    // The body joins the notice and the question with a blank line; a null notice
                    // or a blank question is dropped, so either may appear alone.
                    TextButton(onClick = { session.dismissRecommendation() }) { Text("OK") }
                }
            },
            dismissButton = {
                if (rec.writes.isNotEmpty()) {
                    // The decline button exists only alongside Apply; tapping outside or pressing
                    // Back also calls dismissRecommendation.
                    TextButton(onClick = { session.dismissRecommendation() }) { Text("Leave as is") }
                }
            },
            title = { Text("Hardware autoconfig") },
            text = { Text(listOfNotNull(rec.notice, rec.question.takeIf { it.isNotBlank() }).joinToString("\n\n")) },
        )
    }

    // Newer firmware is available for the connected logger.
    firmwareAlert?.let { alert ->
        AlertDialog(
            onDismissRequest = { session.dismissFirmwareAlert() },
            confirmButton = {
                // Go straight to the Tools tab.
                TextButton(
                    onClick = {
                        session.dismissFirmwareAlert()
                        tab = 2
                    },
                ) { Text("Show me how") }
            },
            dismissButton = {
                TextButton(onClick = { session.dismissFirmwareAlert() }) { Text("Later") }
            },
            title = { Text("Firmware update available") },
            text = {
                val installed = alert.installed.ifBlank { "of unknown version" }
                Text(
                    "This logger has firmware $installed. Version ${alert.entry?.version} is " +
                        "available. To upgrade, open Tools and choose Upgrade firmware." +
                        (alert.entry?.notes?.takeIf { it.isNotBlank() }?.let { "\n\n$it" } ?: ""),
                )
            },
        )
    }

    // Upgrade: progress while preparing and flashing, a refusal message when it could
    // not start. Dismissable only once nothing is in flight.
    upgrade?.let { progress ->
        AlertDialog(
            onDismissRequest = { session.dismissUpgrade() },
            confirmButton = {
                if (progress is UpgradeState.Refused) {
                    // Only a refusal gets a button; while Preparing or Flashing the dialog has
                    // none, and the properties below also block Back and outside taps, so it
                    // cannot be closed until the state changes.
                    TextButton(onClick = { session.dismissUpgrade() }) { Text("OK") }
                }
            },
            title = { Text(if (progress is UpgradeState.Refused) "Firmware upgrade not started" else "Upgrading firmware") },
            text = {
                Column {
                    // Each state gets its own body: an indeterminate bar, a counted bar with block
                    // details, or the refusal message in the error color.
                    when (progress) {
                        is UpgradeState.Preparing -> {
                            // The label is shown with an ellipsis appended, for example label
                            // "Erasing" shows "Erasing…".
                            Text("${progress.label}…")
                            // No progress lambda is passed, so the bar is indeterminate because
                            // preparation gives no count.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
                        }
                        is UpgradeState.Flashing -> {
                            // The phase is shown with an ellipsis appended, the same way as the
                            // preparing label.
                            Text("${progress.phase}…")
                            // block is zero-based, so block 9 of total 40 fills the bar to 0.225
                            // while the caption says block 10.
                            LinearProgressIndicator(
                                progress = { progress.block.toFloat() / progress.total },
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            )
                            // The attempt suffix appears only from the second try on: block 9,
                            // total 40, attempt 3 reads "Block 10 of 40, attempt 3".
                            Text(
                                "Block ${progress.block + 1} of ${progress.total}" +
                                    if (progress.attempt > 1) ", attempt ${progress.attempt}" else "",
                                modifier = Modifier.padding(top = 6.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // This warning appears only while blocks are being written, not during
                            // preparation or after a refusal.
                            Text(
                                "Do not leave the app or move the phone away from the logger.",
                                modifier = Modifier.padding(top = 10.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        is UpgradeState.Refused -> Text(progress.message, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            // Nothing may interrupt an upgrade already in flight.
            properties =
                DialogProperties(
                    dismissOnBackPress = progress is UpgradeState.Refused,
                    dismissOnClickOutside = progress is UpgradeState.Refused,
                ),
        )
    }

    // Tapping outside or pressing Back is handled like "Not now" and calls declineDnsDefaults;
    // only the confirm button accepts.
    if (dnsPrompt) {
        // Ask whether to set the DNS defaults.
        AlertDialog(
            onDismissRequest = { session.declineDnsDefaults() },
            confirmButton = {
                TextButton(onClick = { session.acceptDnsDefaults() }) { Text("Set DNS defaults") }
            },
            dismissButton = {
                TextButton(onClick = { session.declineDnsDefaults() }) { Text("Not now") }
            },
            title = { Text("Set DNS defaults?") },
            text = {
                Text(
                    "The logger's HTTP server IP is 0.0.0.0. You can set the DNS suffix to " +
                            "server.site-a.example and search list to site-a.example and reboot, or leave the settings unchanged.",
                )
            },
        )
    }
}
