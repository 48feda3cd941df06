package systems.melnonia.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import systems.melnonia.mobile.protocol.LogEntry
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.ui.theme.terminalBackground
import systems.melnonia.mobile.ui.theme.terminalCommandColor
import systems.melnonia.mobile.ui.theme.terminalResponseColor

/**
 * The Comms tab: the session log, a line sent to the logger ('*' raw, '[' a bracket command,
 * anything else direct) and the command / streaming mode toggle.
 */
@Composable
fun CommsTab(session: LoggerSession) {
    val entries by session.entries.collectAsStateWithLifecycle()
    var line by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // The newest line stays in view.
    LaunchedEffect(entries.size) {
        if (entries.isNotEmpty()) listState.scrollToItem(entries.size - 1)
    }
    val send = {
        session.send(line)
        line = ""
    }

    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().background(terminalBackground()),
            state = listState,
            contentPadding = PaddingValues(8.dp),
        ) {
            items(entries) { entry ->
                Text(
                    if (entry.kind == LogEntry.Kind.COMMAND) "> ${entry.text}" else entry.text.trimEnd(),
                    color = when (entry.kind) {
                        LogEntry.Kind.COMMAND -> terminalCommandColor()
                        LogEntry.Kind.RESPONSE -> terminalResponseColor()
                        LogEntry.Kind.ERROR -> MaterialTheme.colorScheme.error
                        LogEntry.Kind.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = line,
                onValueChange = { line = it },
                label = { Text("Command") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (line.isNotBlank()) send() }),
                modifier = Modifier.weight(1f),
            )
            Button(onClick = send, enabled = line.isNotBlank()) { Text("Send") }
        }
        OutlinedButton(
            onClick = { session.toggleMode() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        ) { Text("Toggle command / streaming mode") }
    }
}
