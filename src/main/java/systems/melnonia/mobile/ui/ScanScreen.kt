package systems.melnonia.mobile.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import systems.melnonia.mobile.bt.BluetoothScanner
import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState
import systems.melnonia.mobile.update.UpdateChecker

/**
 * Everything the app needs before connecting to a logger: permissions, Bluetooth on,
 * and a paired or discovered logger to connect to.
 *
 * The lists show only devices that look like loggers unless the user asks
 * for all of them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(
    session: LoggerSession,
    failed: SessionState.Failed?,
    update: UpdateChecker.Update? = null,
    onDismissUpdate: () -> Unit = {},
) {
    val scanner = session.scanner
    val discovered by scanner.discovered.collectAsStateWithLifecycle()
    val scanning by scanner.scanning.collectAsStateWithLifecycle()
    val setup by session.setup.collectAsStateWithLifecycle()
    val draft by session.draft.collectAsStateWithLifecycle()
    val notice by session.notice.collectAsStateWithLifecycle()

    // These are read once when the screen enters composition. After that, only the launcher
    // callbacks below update them; returning to the screen does not.
    var granted by remember { mutableStateOf(scanner.hasPermissions()) }
    var enabled by remember { mutableStateOf(scanner.isEnabled()) }
    var showAll by remember { mutableStateOf(false) }
    val bonded by scanner.bonded.collectAsStateWithLifecycle()
    var forgetting by remember { mutableStateOf<DeviceInfo?>(null) }
    val context = LocalContext.current

    // Bonds change behind the app's back. Re-read the system's list whenever
    // the screen returns, so a pairing done over in Settings shows up here.
    LifecycleResumeEffect(Unit) {
        // Nothing is started here, so there is nothing to undo on pause. The empty block is still
        // required by the API.
        scanner.refreshBonded()
        onPauseOrDispose { }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored and the scanner's own checks decide. `enabled` is re-read too,
        // so both keys of the effect below are current.
        granted = scanner.hasPermissions()
        enabled = scanner.isEnabled()
    }
    val enableLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { enabled = scanner.isEnabled() }

    // This runs again whenever either flag changes. If permission is missing, it asks at once. A
    // grant flips `granted` and re-enters here to start a scan. A denial leaves the key unchanged,
    // so the request does not loop; the gate's button asks again.
    LaunchedEffect(granted, enabled) {
        when {
            // `RequestMultiplePermissions` takes an array, not a list.
            !granted -> permissionLauncher.launch(scanner.requiredPermissions().toTypedArray())
            // Bluetooth is never switched on automatically; the user has to tap the gate button.
            !enabled -> Unit // the gate card offers the button
            else -> refresh(scanner, granted = { granted }, enabled = { enabled })
        }
    }

    // Everything passes while the user asks for all devices; otherwise only
    // names that look like a logger.
    val shown = remember { { device: DeviceInfo -> showAll || DeviceInfo.looksLikeLogger(device.name) } }
    // Paired first: these are loggers this phone has already bonded with.
    // Discovered devices that are not paired are listed after them.
    val paired = bonded.filter(shown)
    // A bonded address is dropped here even when the filter below hides it as a paired row, so a
    // device is never listed as nearby just because it is not shown as paired. This also keeps the
    // two lists disjoint by address.
    val nearby = discovered
        .filter { it.address !in bonded.map(DeviceInfo::address) }
        .filter(shown)
    val draftCount = draft.size

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Find your logger") },
                actions = {
                    if (granted && enabled) {
                        // Disabled while a scan runs, so a second scan is never started on top of
                        // it.
                        TextButton(
                            onClick = { scanner.startScan() },
                            enabled = !scanning,
                        ) { Text(if (scanning) "Scanning…" else "Rescan") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.secondary,
                    titleContentColor = MaterialTheme.colorScheme.onSecondary,
                    actionIconContentColor = MaterialTheme.colorScheme.onSecondary,
                ),
            )
        },
    ) { inner ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(inner)) {
            // Shown first when a newer version is available.
            if (update != null) {
                // This item is added before all others, so the banner sits at the top of the list.
                item { UpdateBanner(update, onDismissUpdate) }
            }

            item {
                DraftBar(
                    count = draftCount,
                    onViewDraft = session::showDraft,
                    onClear = session::clearDraft,
                )
            }

            // Setup problems and link notices stay hidden until both gates are passed.
            if (granted && enabled) {
                item { PreflightProblems(setup) }
            }

            if (granted && enabled) {
                // The latest notice about this session's link.
                notice?.let { message ->
                    item {
                        LinkNotice(
                            message,
                            onDismiss = session::dismissNotice,
                        )
                    }
                }
            }

            // Only one gate shows at a time. When both are missing, Bluetooth-off comes first,
            // even though the effect above is already asking for permission.
            if (!enabled) {
                item {
                    Gate(
                        title = "Turn Bluetooth on",
                        message = "Reading a logger needs the phone's Bluetooth.\n\n" +
                            "On the logger: press its button for one second. " +
                            "The blue LED flashes and Bluetooth switches on " +
                            "for 90 seconds. Find the logger in the list below.",
                        action = "Turn on Bluetooth",
                        onAction = { enableLauncher.launch(scanner.enableRequest()) },
                    )
                }
            } else if (!granted) {
                item {
                    Gate(
                        title = "Give the app access to Bluetooth",
                        message = "The logger is found on this phone, so the app " +
                            "needs Bluetooth permission to look for it. Nothing is " +
                            "scanned until you allow it.",
                        action = "Continue",
                        onAction = {
                            permissionLauncher.launch(scanner.requiredPermissions().toTypedArray())
                        },
                    )
                }
            }

            if (failed != null) {
                item { LoggerDownBanner(failed) { session.dismissTerminalState() } }
            }

            if (granted) {
                item { BluetoothHint(MaterialTheme.colorScheme.onSurfaceVariant) }
            }

            when {
                // Nothing is listed while Bluetooth is off.
                !enabled -> Unit
                // `granted` is passed because an empty list can also mean scanning was never
                // allowed.
                paired.isEmpty() && nearby.isEmpty() -> item { NoLoggerYet(granted) }
                else -> {
                    if (paired.isNotEmpty()) {
                        item { SectionLabel("Paired") }
                        // Keys must be unique across the whole LazyColumn. Paired and nearby can
                        // share this key space only because nearby already excludes every bonded
                        // address.
                        items(paired, key = { it.address }) { device ->
                            DeviceRow(
                                device = device,
                                // Tap connects; hold to forget the device.
                                onClick = { session.connect(device.address) },
                                onLongClick = { forgetting = device },
                            )
                        }
                    }
                    if (nearby.isNotEmpty()) {
                        item { SectionLabel("Scanning…") }
                        // Only paired rows can be forgotten, so a long press on a nearby row does
                        // nothing.
                        items(nearby, key = { it.address }) { device ->
                            DeviceRow(
                                device = device,
                                onClick = { session.connect(device.address) },
                                onLongClick = {},
                            )
                        }
                    }
                }
            }

            // Devices that do not look like loggers stay hidden unless asked for.
            if (enabled) {
                item {
                    // The remembered `shown` lambda reads `showAll` through its state on each
                    // call, so flipping it here changes both lists on the next recomposition
                    // without rebuilding the lambda.
                    TextButton(onClick = { showAll = !showAll }) {
                        Text(if (showAll) "Loggers only" else "Show others")
                    }
                }
            }

            // Scanning is only started when permission is granted, and this check keeps a stale
            // `scanning` flag from showing a spinner without permission.
            if (granted && scanning) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    }
                }
            }
        }
    }

    // Confirms forgetting a paired device.
    forgetting?.let { device ->
        AlertDialog(
            onDismissRequest = { forgetting = null },
            title = { Text("Forget ${device.displayName}?") },
            text = { Text("The logger will have to be paired again before this app can reach it.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val removed = scanner.forget(device.address)
                        forgetting = null
                        // If the system will not let go, that is a job for
                        // Settings.
                        if (!removed) {
                            // `forget` returned false, so the bond is still there. The user is
                            // sent to the system Bluetooth settings to remove it.
                            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        }
                    },

                ) { Text("Forget") }
            },
            dismissButton = {
                TextButton(onClick = { forgetting = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * The lambdas are evaluated at call time, so the flags are checked when the scan would start. If
 * either is false, nothing happens.
 */
private fun refresh(
    scanner: BluetoothScanner,
    granted: () -> Boolean,
    enabled: () -> Boolean,
) = if (granted() && enabled()) scanner.startScan() else Unit

@Composable
internal fun Gate(title: String, message: String, action: String, onAction: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onAction) { Text(action) }
    }
}

/**
 * Small uppercase heading above a group of device rows.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DeviceRow(
    device: DeviceInfo,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // The row itself takes both click and long-press.
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                device.displayName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // This tag follows the device's own `bonded` flag, not which list it is in.
            if (device.bonded) {
                Text(
                    "paired",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The divider sits outside the clickable column, so it is not part of the touch target.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * How to switch the logger's Bluetooth on.
 */
@Composable
private fun BluetoothHint(color: Color, modifier: Modifier = Modifier) {
    Text(
        "Press the logger button for 1 second to turn Bluetooth on. " +
            "The blue LED flashes, and you have 90 seconds to connect.",
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = color,
    )
}
