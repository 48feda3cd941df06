/*
 * Renders the Tools tab as a scrolling list of logger command buttons, and hosts the confirmation
 * and result dialogs those buttons open. Sensitive actions do not call the session directly: the
 * button sets a piece of remembered local state, the matching dialog appears while that state is
 * set, and the dialog's confirm button clears the state before calling the LoggerSession method.
 * The session's busy, tool-result and firmware flows are collected with lifecycle awareness. While
 * busy is true, every button in the list is disabled. Which factory-default, sample-rate and
 * sensor-test entries appear depends on the logger type in the Ready state.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import systems.melnonia.mobile.device.FactoryDefaults
import systems.melnonia.mobile.device.InputKind
import systems.melnonia.mobile.protocol.sensors.SensorTest
import systems.melnonia.mobile.protocol.sensors.SensorTests
import systems.melnonia.mobile.session.FirmwareInfo
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState

/** Tools: logger commands, factory defaults, Bluetooth security, firmware upgrade and sensor tests. */
@Composable
fun ToolsTab(session: LoggerSession, ready: SessionState.Ready) {
    // A non-null value opens the result dialog further down. The dialog closes only when the
    // session clears this flow, not through any local flag.
    val toolResult by session.toolResult.collectAsStateWithLifecycle()
    // The State object itself is kept so it can be handed to the item helper functions below. The
    // next line unwraps it to a plain Boolean for the buttons built here.
    val busyState = session.busy.collectAsStateWithLifecycle()
    val busy by busyState
    // True while the clear-logs confirmation dialog is open.
    var confirmClear by remember { mutableStateOf(false) }
    // Holds the factory-default script waiting for confirmation; null means its dialog is closed.
    var pendingScript by remember { mutableStateOf<FactoryDefaults.Script?>(null) }
    // Keyed on the logger type, so the script list is rebuilt only when the type changes, not on
    // every recomposition.
    val scripts = remember(ready.type) { FactoryDefaults.scriptsFor(ready.type) }
    val sensorTests = remember(ready.type) { SensorTests.forType(ready.type) }
    // Set only for sensor tests that carry confirmation text; tests without it run straight from
    // their button.
    var pendingSensor by remember { mutableStateOf<SensorTest?>(null) }
    // Non-null while the Bluetooth security confirmation dialog is open;
    // the value is the requested security state.
    var pendingSecurity by remember { mutableStateOf<Boolean?>(null) }
    // May be null. A null value, or a status not matched below, shows no firmware action button.
    val firmware by session.firmware.collectAsStateWithLifecycle()
    // One flag covers both upgrade and re-flash; the dialog picks its wording from the firmware
    // status when it is shown.
    var confirmUpgrade by remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text("Performs β2/R2 commands over Bluetooth.", style = MaterialTheme.typography.bodySmall)
        }
        item {
            ToolButton("Refresh current settings", busy) {
                session.refreshSettings()
            }
        }
        item {
            ToolButton("Clear all logs", busy) { confirmClear = true }
        }
        // Each helper returns the content lambda for its list item and reads the busy State
        // itself.
        item(content = statusButtonItem(session, busyState))
        item(content = ioStatusItem(session, busyState))
        item(content = adcItem(session, busyState))
        item(content = wakeupButtonItem(session, busyState))
        item {
            if (scripts.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("Factory defaults", fontWeight = FontWeight.Bold)
            }
        }
        // One list item per script. The button only records the script; the dialog near the end of
        // this function runs it.
        for (script in scripts) {
            item {
                ToolButton("${script.name}…", busy) { pendingScript = script }
                Text(
                    script.confirm,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Bluetooth security: the button offers the opposite of the current state.
        item {
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            InfoRow("Bluetooth security", if (ready.securityOn) "On" else "Off")
        }
        // Only one of the two buttons is emitted. The value stored in pendingSecurity is the
        // requested state, always the opposite of securityOn.
        if (ready.securityOn) {
            item {
                ToolButton("Turn Bluetooth security off…", busy) { pendingSecurity = false }
                Text(
                    "After this the logger will ask for the password on every connection, " +
                        "from this app and from Lumen Desktop.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            item {
                ToolButton("Turn Bluetooth security on…", busy) { pendingSecurity = true }
                Text(
                    "Ask for a password before accepting settings or commands over Bluetooth. " +
                        "Requires firmware that supports it.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        item { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
        item { FirmwareSection(ready, firmware) }
        // The firmware status chooses the action button: upgrade and re-flash both open the same
        // confirmation, and a missing list offers a forced reload.
        when (firmware?.status) {
            FirmwareInfo.Status.UPGRADE_AVAILABLE -> item {
                ToolButton("Upgrade firmware to ${firmware?.entry?.version}…", busy) {
                    confirmUpgrade = true
                }
            }
            FirmwareInfo.Status.UP_TO_DATE -> item {
                ToolButton("Re-flash firmware ${firmware?.entry?.version}…", busy) {
                    confirmUpgrade = true
                }
            }
            FirmwareInfo.Status.LIST_UNAVAILABLE -> item {
                ToolButton("Retry firmware list", busy) {
                    // force = true asks the session to fetch the firmware list again instead of
                    // keeping what it already has.
                    session.refreshFirmware(force = true)
                }
            }
            else -> {}
        }
        // Always added, whatever the firmware status.
        item(content = checkAgainItem(session, busyState))

        // Test generators and sample-rate change.
        item { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
        item {
            ToolButton("Generate test measurements", busy) {
                session.generateTestMeasurements()
            }
        }
        item {
            ToolButton("Generate test events", busy) {
                session.generateTestEvents()
            }
        }
        // Sample-rate change is offered for every input kind except PULSE. The button starts a
        // calculation in the session and opens no dialog here.
        if (ready.type.input != InputKind.PULSE) {
            item {
                ToolButton("Change sample rate…", busy) {
                    session.calculateSampleRates()
                }
            }
        }
        // Sensor tests, shown only when the logger type has any.
        if (sensorTests.isNotEmpty()) {
            item {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("Sensor tests", fontWeight = FontWeight.Bold)
            }
            for (test in sensorTests) {
                item {
                    ToolButton("${test.name}…", busy) {
                        // A null confirm runs the test at once; otherwise the test is parked in
                        // pendingSensor for the confirmation dialog.
                        if (test.confirm == null) session.runSensorTest(test) else pendingSensor = test
                    }
                    Text(
                        test.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // Both dismissing and pressing OK call clearToolResult, because visibility follows the session
    // flow rather than local state.
    toolResult?.let { result ->
        AlertDialog(
            onDismissRequest = { session.clearToolResult() },
            title = { Text(result.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // An error takes priority over any rows. No error and no rows is treated as
                    // still running, so "Working…" stays until rows arrive.
                    when {
                        result.error != null -> Text(result.error, color = MaterialTheme.colorScheme.error)
                        result.rows.isEmpty() -> Text("Working…")
                        else -> for ((label, value) in result.rows) InfoRow(label, value)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { session.clearToolResult() }) { Text("OK") }
            },
        )
    }

    // password and confirm are remembered inside this conditional block. They leave composition
    // when pendingSecurity returns to null, so each opening of the dialog starts with both fields
    // empty.
    pendingSecurity?.let { on ->
        var password by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        // Flagged only when turning security on and after something is typed in the repeat field.
        // For example, "abc" against "ab" is a mismatch, while "abc" against an empty repeat field
        // shows no error yet.
        val mismatch = on && confirm.isNotEmpty() && confirm != password
        AlertDialog(
            onDismissRequest = { pendingSecurity = null },
            title = { Text(if (on) "Turn Bluetooth security on?" else "Turn Bluetooth security off?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        if (on) "The logger will ask for this password on every Bluetooth " +
                            "connection, from this app and from Lumen Desktop. It is " +
                            "sent to the logger and not kept on the phone."
                        else "Anyone with a Bluetooth link to this logger will be able to " +
                            "configure it without a password.",
                    )
                    // The password fields appear only when turning security on. When turning it
                    // off, password stays empty, the confirm button is always enabled, and
                    // setBluetoothSecurity receives an empty string. Turning it on needs a
                    // non-blank password that exactly matches the repeat field.
                    if (on) {
                        OutlinedTextField(
                            password,
                            { password = it },
                            label = { Text("Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password
                            ),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            confirm,
                            { confirm = it },
                            label = { Text("Repeat password") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password
                            ),
                            singleLine = true,
                            isError = mismatch,
                            supportingText = if (mismatch) {
                                { Text("Passwords do not match") }
                            } else null,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingSecurity = null
                        session.setBluetoothSecurity(on, password)
                    },
                    enabled = !on || (password.isNotBlank() && confirm == password),
                ) { Text(if (on) "Turn on" else "Turn off") }
            },
            dismissButton = {
                TextButton(onClick = { pendingSecurity = null }) { Text("Cancel") }
            },
        )
    }

    // The empty-string fallback is only for the type system, since pendingSensor is set only for
    // tests whose confirm is non-null.
    pendingSensor?.let { test ->
        AlertDialog(
            onDismissRequest = { pendingSensor = null },
            title = { Text(test.name) },
            text = { Text(test.confirm ?: "") },
            confirmButton = {
                TextButton(onClick = {
                    pendingSensor = null
                    session.runSensorTest(test)
                }) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = { pendingSensor = null }) { Text("Cancel") }
            },
        )
    }

    if (confirmUpgrade) {
        // Read once into a local, so the title, body and button label all use the same firmware
        // value.
        val fw = firmware
        // Only UP_TO_DATE gives re-flash wording; any other status, including UPGRADE_AVAILABLE,
        // uses the upgrade wording.
        val reflash = fw?.status == FirmwareInfo.Status.UP_TO_DATE
        AlertDialog(
            onDismissRequest = { confirmUpgrade = false },
            title = {
                Text(
                    if (reflash) "Re-flash firmware ${fw?.entry?.version}?"
                    else "Upgrade firmware to ${fw?.entry?.version}?",
                )
            },
            text = {
                Text(
                    (if (reflash) "The logger already has this version. " else "") +
                        "Do not interrupt this process. A failure of the upgrade may result " +
                        "in the device having to be returned to the manufacturer for " +
                        "recovery. Keep the phone within range of the logger and stay in " +
                        "the app until it finishes, then power cycle the logger. The logger " +
                        "battery and the phone battery must both be at 40% or more.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmUpgrade = false
                    session.upgradeFirmware()
                }) { Text(if (reflash) "Re-flash" else "Upgrade") }
            },
            dismissButton = {
                TextButton(onClick = { confirmUpgrade = false }) { Text("Cancel") }
            },
        )
    }

    // The flag is cleared before clearDatalog is called, so the dialog closes as soon as the erase
    // is requested.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear all logs?") },
            text = { Text("This erases the entire file system of the logger. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    session.clearDatalog()
                }) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Cancel") }
            },
        )
    }

    // The body counts the script's steps. For example, a script with 5 steps reads "This writes 5
    // settings and then re-reads the setup."
    pendingScript?.let { script ->
        AlertDialog(
            onDismissRequest = { pendingScript = null },
            title = { Text(script.name) },
            text = { Text("${script.confirm} This writes ${script.steps.size} settings and then re-reads the setup.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingScript = null
                    session.runScript(script)
                }) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = { pendingScript = null }) { Text("Cancel") }
            },
        )
    }
}

/** Full-width outlined button that is disabled while the session is busy. */
@Composable
internal fun ToolButton(label: String, busy: Boolean, onClick: () -> Unit) {
    // Enabled is simply !busy, so a command running in the session blocks every button built with
    // this function. The click handler is passed through unchanged.
    OutlinedButton(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(label) }
}
