/*
 * Draws the body of a logger scan screen inside the padding passed to invoke. It starts with up to
 * three banner cards: an app update, a session notice and a failed connection. Below them it shows
 * either a permission gate, a Bluetooth-off gate, or a scrolling list of paired and nearby
 * loggers. Every input comes through the constructor. Only the State and MutableState fields are
 * read during composition, so only they trigger recomposition; the plain lists and values stay
 * fixed for the life of an instance. User actions leave through the session (connect, dismiss),
 * the two activity launchers, the context, and writes to the caller-owned showAll and forgetTarget
 * states.
 */
package systems.melnonia.mobile.ui

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import systems.melnonia.mobile.BuildConfig
import systems.melnonia.mobile.bt.BluetoothScanner
import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState
import systems.melnonia.mobile.update.UpdateChecker

/**
 * Bundles the screen's inputs so the composable call needs only padding. update, failure,
 * pairedList, foundList and unsaved are plain values captured at construction, so the caller must
 * build a new instance with current values for them to change on screen. Reads of scanning,
 * notice, setup, hasPermission, bluetoothOn and showAll happen inside composition and therefore
 * track later changes.
 */
private class ScanScreenPaddingContent(
    private val update: UpdateChecker.Update?,
    private val failure: SessionState.Failed?,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scanner: BluetoothScanner,
    private val enableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scanning: State<Boolean>,
    private val pairedList: List<DeviceInfo>,
    private val session: LoggerSession,
    private val foundList: List<DeviceInfo>,
    private val context: Context,
    private val onDismissUpdate: () -> Unit,
    private val notice: State<String?>,
    private val unsaved: Int,
    private val setup: State<LoggerSetup?>,
    private val hasPermission: MutableState<Boolean>,
    private val bluetoothOn: MutableState<Boolean>,
    private val showAll: MutableState<Boolean>,
    private val forgetTarget: MutableState<DeviceInfo?>
) {
    /**
     * The operator lets an instance be called like a composable function, as in content(padding).
     * Children are emitted top to bottom in the order written, which is the on-screen order.
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues
    ) {
        // The padding is applied before fillMaxSize, so every child, including the lazy list,
        // stays inside the caller's insets.
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { 
            // Reading scanning.value here subscribes this scope, so the thin progress bar appears
            // and disappears as scanning toggles.
            if (scanning.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // update is a private val, so the null check smart-casts it and the card can read
            // versionName and url directly. When update is null no card is drawn.
            if (update != null) {
                // Notice that a newer app version is available.
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = SpaceMd, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(SpaceSm)
                    ) { 
                        Text(
                            text = "Update available",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Both version strings are shown side by side as given; no comparison
                        // happens here, so the card appears whenever the caller passes a non-null
                        // update.
                        Text(
                            text = "Fieldlog Studio ${update.versionName} is out - you have ${BuildConfig.VERSION_NAME}.",
                            style = MaterialTheme.typography.bodyMedium,
                            fontSize = 13.5.sp
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(SpaceSm),
                            verticalAlignment = Alignment.CenterVertically
                        ) { 
                            // Opens update.url with ACTION_VIEW through the plain context, leaving
                            // it to the system to pick the handler for the parsed Uri.
                            Button(onClick = { 
                                context.startActivity(Intent(Intent.ACTION_VIEW, update.url.toUri()))
                            }) { Text("Update") }
                            // This only calls onDismissUpdate; the card disappears only when the
                            // caller then supplies a null update.
                            TextButton(onClick = onDismissUpdate) { Text("Later") }
                        }
                    }
                }
            }
            // The State is read once into a local so the null check can smart-cast it, and the
            // text and the check both see the same value in one composition.
            val noticeText = notice.value
            if (noticeText != null) {
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) { 
                    Column(
                        modifier = Modifier.padding(horizontal = SpaceMd, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(SpaceSm)
                    ) { 
                        Text(
                            text = noticeText,
                            style = MaterialTheme.typography.bodyMedium,
                            fontSize = 13.5.sp
                        )
                        // A dismiss button appears under the notice once the session has ended;
                        // while a logger is connected or an upgrade runs the notice has no button.
                        val noticeTerminal =
                            !(session.isConnected() ||
                            session.isUpgrading())
                        if (noticeTerminal) {
                            DismissButton { session.dismissTerminalState() }
                        }
                    }
                }
            }
            // The failure card uses the error container colour and pads 12.dp above and below,
            // unlike the two cards above, which have no bottom padding. Its dismiss button calls
            // the same session method as the notice card.
            if (failure != null) {
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .padding(
                            horizontal = 16.dp,
                            vertical = 12.dp
                        ),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) { 
                    Column(
                        modifier = Modifier.padding(horizontal = SpaceMd, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(SpaceSm)
                    ) { 
                        Text(
                            text = "Couldn't connect to ${failure.deviceName}",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The detail text also depends on the unsaved change count and the
                        // current setup, which may be null.
                        Text(
                            text = failureDetail(
                                error = failure,
                                unsavedChangeCount = unsaved,
                                setup = setup.value
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            fontSize = 13.5.sp
                        )
                        // Unlike the notice card, this button has no session-state condition, so
                        // it shows whenever failure is non-null.
                        DismissButton { session.dismissTerminalState() }
                    }
                }
            }
            // The gates are checked in order: permission first, then Bluetooth only when
            // permission is granted, and the list only when both hold. For example, hasPermission
            // false with bluetoothOn true shows just the permission gate.
            if (!(hasPermission.value)) {
                // The launcher takes an Array, so the scanner's permission collection is converted
                // with toTypedArray. Nothing in this class writes hasPermission; the gate stays
                // until that state is changed elsewhere.
                Gate(
                    title = "Bluetooth permission needed",
                    message = "Fieldlog Studio needs permission to find and connect to loggers nearby. Scan results are only used to list loggers.",
                    action = "Grant permission",
                    onAction = { permissionLauncher.launch(scanner.requiredPermissions().toTypedArray()) }
                )
            } else { 
                if (!(bluetoothOn.value)) {
                    // ACTION_REQUEST_ENABLE asks the system to turn Bluetooth on, and the outcome
                    // is delivered to enableLauncher's callback. bluetoothOn is not written here.
                    Gate(
                        title = "Bluetooth is off",
                        message = "Turn on Bluetooth to find loggers.",
                        action = "Turn on Bluetooth",
                        onAction = { enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                    )
                } else { 
                    // Item order in the list: status header, then an optional paired section, the
                    // Available header, found rows, an empty placeholder when nothing is found,
                    // and the help link last.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) { 
                        item { 
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .padding(
                                        horizontal = 12.dp,
                                        vertical = 4.dp
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) { 
                                // weight(1f) gives the hint text all width not taken by the chip,
                                // so the chip stays at the end. Color.Unspecified lets the text
                                // style supply the colour, a pattern used for all such texts
                                // below.
                                Text(
                                    text = if (scanning.value) "Scanning for loggers…" else "Searching typically takes ~15 seconds.",
                                    style = MaterialTheme.typography.bodySmall,
                                    fontSize = 12.5.sp,
                                    color = androidx.compose.ui.graphics.Color.Unspecified,
                                    modifier = Modifier.weight(1f)
                                )
                                // The chip only flips showAll. This class renders pairedList and
                                // foundList exactly as given, so any filtering by showAll must
                                // happen where those lists are built.
                                FilterChip(
                                    selected = showAll.value,
                                    onClick = { 
                                        showAll.value = !(showAll.value)
                                    },
                                    label = { 
                                        Text(
                                            text = "Show all",
                                            fontSize = 12.5.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            modifier = Modifier.padding(horizontal = 4.dp)
                                        )
                                    }
                                )
                            }
                        }
                        // The paired heading and rows are emitted only together and only when the
                        // list has entries, so an empty list leaves no heading behind.
                        if (pairedList.isNotEmpty()) {
                            item { 
                                Text(
                                    text = "Already paired to this phone",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.fillMaxWidth()
                                        .padding(
                                            horizontal = SpaceSm,
                                            vertical = SpaceXxs
                                        )
                                )
                            }
                            // Lazy list keys must be unique across all items, so paired keys get a
                            // "p" prefix and found keys an "f" prefix. A logger with address AA:BB
                            // in both lists becomes "pAA:BB" and "fAA:BB". Addresses must still be
                            // unique within each list. A null contentType puts every row in one
                            // reuse pool.
                            items(
                                count = pairedList.size,
                                key = { i ->
                                    "p" + pairedList[i].address
                                },
                                contentType = { i ->
                                    null
                                }
                            ) { index ->
                                val dev = pairedList[index]
                                // Paired loggers connect with forcePair false, while found loggers
                                // below use true. Both rows are enabled from session.connectable.
                                // Forget only stores the device in forgetTarget for the caller to
                                // act on.
                                PairedDeviceRow(
                                    dev = dev,
                                    enabled = session.connectable,
                                    onClick = { session.connect(dev.address, forcePair = false) },
                                    onForget = { 
                                        forgetTarget.value = dev
                                    }
                                )
                            }
                        }
                        // The Available heading is always present, even when foundList is empty,
                        // so the placeholder below has a title.
                        item { 
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .padding(
                                        horizontal = SpaceSm,
                                        vertical = SpaceXxs
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(SpaceXs)
                            ) { 
                                Text(
                                    text = "Available",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The Spacer adds SpaceXs on top of the row's spacedBy(SpaceXs),
                                // so the gap before the spinner is twice SpaceXs.
                                if (scanning.value) {
                                    Spacer(modifier = Modifier.width(SpaceXs))
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(12.dp),
                                        strokeWidth = 1.5.dp
                                    )
                                }
                            }
                        }
                        // Each row looks up foundList by index from the list captured at
                        // construction. The count and the keys therefore always come from the same
                        // list.
                        items(
                            count = foundList.size,
                            key = { index ->
                                "f" + foundList[index].address
                            },
                            contentType = { index ->
                                null
                            }
                        ) { index ->
                            val foundDev = foundList[index]
                            // connect receives the address of the tapped row with forcePair set to
                            // true.
                            FoundDeviceRow(
                                dev = foundDev,
                                enabled = session.connectable,
                                onClick = { session.connect(foundDev.address, forcePair = true) }
                            )
                        }
                        // The placeholder depends only on the list being empty, not on scanning,
                        // so it also shows while a scan is still running.
                        if (foundList.isEmpty()) {
                            item { 
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                        .padding(
                                            horizontal = SpaceMd,
                                            vertical = SpaceSm
                                        ),
                                    verticalArrangement = Arrangement.spacedBy(SpaceXxs),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) { 
                                    Text(
                                        text = "No loggers in Bluetooth range.",
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.SemiBold,
                                        color = androidx.compose.ui.graphics.Color.Unspecified
                                    )
                                    Text(
                                        text = "Plug the logger into the vehicle's OBD2 port to " +
                                                "power it on.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = androidx.compose.ui.graphics.Color.Unspecified
                                    )
                                }
                            }
                        }
                        // The support link is the last item, reached only by scrolling past every
                        // found device, and it opens the portal through openSupportPortal with the
                        // stored context.
                        item { 
                            TextButton(
                                onClick = { openSupportPortal(context) },
                                modifier = Modifier.padding(top = SpaceXxs)
                            ) { 
                                // Only the second span is underlined and semibold. Both spans
                                // share one TextButton, so a tap anywhere on the text opens the
                                // portal.
                                Text(
                                    text = buildAnnotatedString { 
                                        append("Need help? ")
                                        withStyle(
                                            SpanStyle(
                                                textDecoration = TextDecoration.Underline,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                        ) {
                                            append("See the support portal")
                                        }
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = androidx.compose.ui.graphics.Color.Unspecified
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
