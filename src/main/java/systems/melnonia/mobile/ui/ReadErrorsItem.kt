/*
 * Shows an error-coloured message that lists, comma-separated, what could not be read from the
 * logger. It also tells the user to check command mode first and then use Re-read setup.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ReadErrorsItem(private val readErrors: State<List<String>>) {

    @Composable
    fun LazyItemScope.Content() {
            // readErrors is read during composition, so a new list recomposes this text. For the
            // list ["A", "B"], the message begins "Could not read: A, B."
            Text(
                text = "Could not read: ${readErrors.value.joinToString(", ")}. " +
                    "The logger may not be in command mode: check that first (Comms, Toggle command / streaming mode), " +
                    "then use Re-read setup.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
}
