/*
 * Draws the connection progress screen for one logger, plus a password dialog that can appear over
 * it. ConnectScreen renders from a SessionState.Connecting snapshot. Each ConnectStep entry is
 * listed in declaration order and marked finished, in progress or pending by comparing its ordinal
 * with the current step. The back gesture and the Cancel button both end the attempt through
 * cancelConnect on the LoggerSession. PasswordPrompt watches the session's passwordPrompt flow and
 * shows the dialog only while it is true, returning the typed text, or null on cancel, through
 * providePassword.
 */
package systems.melnonia.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import systems.melnonia.mobile.session.ConnectStep
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState

/**
 * Holds no progress state of its own: it recomposes from whatever Connecting state the caller
 * passes, so the step list moves only when a new state arrives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(session: LoggerSession, state: SessionState.Connecting) {
    // Intercepts system back while this screen is composed, so leaving always goes through
    // cancelConnect rather than only changing the UI.
    BackHandler { session.cancelConnect() }

    // Composed ahead of the Scaffold as part of this screen; it emits nothing unless the session
    // is asking for a password.
    PasswordPrompt(session)

    Scaffold(topBar = { TopAppBar(title = { Text("Connecting") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(24.dp)) {
            Text(state.device.displayName, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(28.dp))
            // Relies on the enum declaration order matching the connection sequence, so reordering
            // ConnectStep changes which rows show as done. Example: if state.step is the third
            // entry, the first two rows get a check, the third a spinner, and later ones a dot.
            ConnectStep.entries.forEach { step ->
                val done = step.ordinal < state.step.ordinal
                val current = step == state.step
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // current and done can never both be true, because done needs a strictly
                    // smaller ordinal. Checking current first keeps the active step on the
                    // spinner.
                    when {
                        current -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        done -> Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        else -> Text("·", color = MaterialTheme.colorScheme.outline)
                    }
                    Spacer(Modifier.width(14.dp))
                    // Finished and active labels use the normal text color, and pending ones use
                    // the dimmer outline color, matching their markers.
                    Text(
                        step.label,
                        color = if (current || done) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // Extra guidance appears only for the PAIRING and IDENTIFYING steps. Every other step
            // shows just the list.
            if (state.step == ConnectStep.PAIRING) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "If your phone asks to pair with the logger, tap Pair. If it asks for a PIN, enter 1234. " +
                        "This happens once per logger.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (state.step == ConnectStep.IDENTIFYING) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Waiting for the logger to answer. This can take up to 15 seconds after power up.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The weighted spacer takes all remaining column height, which pins the Cancel button
            // to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = { session.cancelConnect() }, modifier = Modifier.fillMaxWidth()) {
                Text("Cancel")
            }
        }
    }
}

/** The logger password dialog, shown while the session asks for it (connecting, or a re-lock). */
@Composable
internal fun PasswordPrompt(session: LoggerSession) {
    // Collected with lifecycle awareness, so the flow is not collected while the screen is below
    // the started state.
    val needsPassword by session.passwordPrompt.collectAsStateWithLifecycle()
    // When the flag turns false, this block leaves composition and its saved password and
    // visibility are discarded, so a later prompt starts empty and masked.
    if (needsPassword) {
        // rememberSaveable (not remember): a config change mid-prompt (rotation) must not
        // drop what the user typed.
        var password by rememberSaveable { mutableStateOf("") }
        // Also saveable, so the Show/Hide choice survives rotation along with the text.
        var showPassword by rememberSaveable { mutableStateOf(false) }
        // Tapping outside the dialog or pressing back reports null, the same answer as the Cancel
        // button. Continue stays disabled while the field is empty or only whitespace.
        AlertDialog(
            onDismissRequest = { session.providePassword(null) },
            title = { Text("Enter the logger password") },
            text = {
                Column {
                    Text("This logger has Bluetooth security on. Enter the password to continue.")
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password") },
                        visualTransformation = if (showPassword) VisualTransformation.None
                            else PasswordVisualTransformation(),
                        trailingIcon = {
                            TextButton(onClick = { showPassword = !showPassword }) {
                                Text(if (showPassword) "Hide" else "Show")
                            }
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                }
            },
            dismissButton = { TextButton(onClick = { session.providePassword(null) }) { Text("Cancel") } },
            confirmButton = {
                TextButton(
                    // Emptied here too: a prompt that comes back at once (a wrong password) may never
                    // have left composition.
                    onClick = { session.providePassword(password); password = "" },
                    enabled = password.isNotBlank(),
                ) { Text("Continue") }
            },
        )
    }
}
