/*
 * Renders a full-width row of two equally weighted buttons that ask the shared LoggerSession to
 * refresh the status or re-read the setup. Both buttons are disabled while the busy state is true.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import systems.melnonia.mobile.session.LoggerSession

/**
 * busy is read inside Content, so when its value changes Compose recomposes this item and both
 * enabled flags follow it.
 */
internal class ActionsItem(
    private val session: LoggerSession,
    private val busy: State<Boolean>
) {

    @Composable
    fun LazyItemScope.Content() {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // weight(1f) on both buttons splits the row width left after the 10 dp gap evenly
                // between them.
                Button(
                    onClick = { session.refreshStatus() },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                ) { Text("Refresh") }
                OutlinedButton(
                    onClick = { session.readSetup() },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                ) { Text("Re-read setup") }
            }
        }
}
