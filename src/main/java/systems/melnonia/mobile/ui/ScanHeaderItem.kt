/*
 * Draws the header row above the device list: a status line whose text follows the scanning state,
 * then a labelled switch bound both ways to showAll.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ScanHeaderItem(
    private val scanning: State<Boolean>,
    private val showAll: MutableState<Boolean>
) {

    @Composable
    fun invoke(scope: LazyItemScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Re-read on each recomposition, so the message flips between the searching and select
            // prompts when scanning changes; weight(1f) makes it take all leftover width, pushing
            // the label and switch to the right edge.
            Text(
                if (scanning.value) "Searching for loggers…" else "Select a logger to connect",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Text("Show all", style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(6.dp))
            // Checked state comes from showAll and each toggle writes straight back into it, so
            // the switch holds no state of its own.
            Switch(
                checked = showAll.value,
                onCheckedChange = { showAll.value = it }
            )
        }
    }
}
