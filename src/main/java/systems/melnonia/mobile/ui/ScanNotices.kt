package systems.melnonia.mobile.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.session.SessionState
import systems.melnonia.mobile.update.UpdateChecker

/** Spacing ladder of the scan screen cards. */
internal val SpaceXxs: Dp = 2.dp
internal val SpaceXs: Dp = 4.dp
internal val SpaceSm: Dp = 8.dp
internal val SpaceMd: Dp = 16.dp

/** Where "See the support portal" leads. */
private const val SUPPORT_URL = "https://vendor.example/support"

/** A newer app build is published: Update opens its url, Later hides the banner. */
@Composable
fun UpdateBanner(update: UpdateChecker.Update, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val installed = remember { UpdateChecker.installed(context) }
    NoticeCard(MaterialTheme.colorScheme.primaryContainer) {
        Text("Update available", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(
            "Version ${update.versionName} is out - you have ${installed.versionName}.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(SpaceSm), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, update.url.toUri())) }) {
                Text("Update")
            }
            TextButton(onClick = onDismiss) { Text("Later") }
        }
    }
}

/** Setup edits not yet saved to the logger; nothing is shown when there are none. */
@Composable
fun DraftBar(count: Int, onViewDraft: () -> Unit, onClear: () -> Unit) {
    if (count == 0) return
    NoticeCard(MaterialTheme.colorScheme.tertiaryContainer) {
        Text(
            if (count == 1) "1 unsaved setup change" else "$count unsaved setup changes",
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(SpaceSm)) {
            TextButton(onClick = onViewDraft) { Text("View") }
            TextButton(onClick = onClear) { Text("Clear") }
        }
    }
}

/** Problems in the last setup read from a logger; nothing is shown when there are none. */
@Composable
fun PreflightProblems(setup: LoggerSetup?) {
    val s = setup ?: return
    val problems = buildList {
        if (s.serverName.trim() == "0.0.0.0") add("The server IP is 0.0.0.0, so the logger cannot reach its server.")
        if (s.apnName.isBlank()) add("No APN name is set.")
    }
    if (problems.isEmpty()) return
    NoticeCard(MaterialTheme.colorScheme.errorContainer) {
        Text("Check the logger setup", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        for (p in problems) Text(p, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The latest notice about the session's link, with a dismiss action. */
@Composable
fun LinkNotice(message: String, onDismiss: () -> Unit) {
    NoticeCard(MaterialTheme.colorScheme.primaryContainer) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
        DismissButton(onDismiss)
    }
}

/** The last connect attempt failed; Dismiss clears it. */
@Composable
fun LoggerDownBanner(failed: SessionState.Failed, onDismiss: () -> Unit) {
    NoticeCard(MaterialTheme.colorScheme.errorContainer) {
        Text(
            "Couldn't connect to ${failed.deviceName}",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(failureDetail(failed, 0, null), style = MaterialTheme.typography.bodyMedium)
        DismissButton(onDismiss)
    }
}

/** Empty lists: no logger found, or scanning not allowed yet. */
@Composable
fun NoLoggerYet(granted: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = SpaceMd, vertical = SpaceSm),
        verticalArrangement = Arrangement.spacedBy(SpaceXxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No loggers in Bluetooth range.", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        Text(
            if (granted) "Switch the logger's Bluetooth on, then tap Rescan."
            else "Nothing is scanned until the app may use Bluetooth.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun DismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Dismiss") }
}

/** The failure message, with a word on the setup edits that are kept. [setup] is not used. */
internal fun failureDetail(error: SessionState.Failed, unsavedChangeCount: Int, setup: LoggerSetup?): String =
    error.message + if (unsavedChangeCount > 0) " $unsavedChangeCount unsaved setup changes are kept." else ""

@Composable
internal fun PairedDeviceRow(dev: DeviceInfo, enabled: Boolean, onClick: () -> Unit, onForget: () -> Unit) {
    DeviceRow(dev, onClick = { if (enabled) onClick() }, onLongClick = onForget)
}

@Composable
internal fun FoundDeviceRow(dev: DeviceInfo, enabled: Boolean, onClick: () -> Unit) {
    DeviceRow(dev, onClick = { if (enabled) onClick() }, onLongClick = {})
}

internal fun openSupportPortal(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, SUPPORT_URL.toUri()))
}

/** A full-width card of the scan list. */
@Composable
private fun NoticeCard(color: Color, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = SpaceMd, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = color),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = SpaceMd, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(SpaceSm),
        ) { content() }
    }
}
