/*
 * Shows the installed app's version name and build code as a centred footer line in a lazy list.
 */
package systems.melnonia.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import systems.melnonia.mobile.update.UpdateChecker

private class UpdateVersionItem(
    private val context: Context
) {

    @Composable
    fun invoke(scope: LazyItemScope) {
        // remember keeps the lookup from rerunning on every recomposition; it runs once while this
        // item stays in the composition, so a change to the installed version would not show until
        // the item is recreated.
        val installed = remember { UpdateChecker.installed(context) }
        Text(
            "Fieldbase Setup ${installed.versionName} (build ${installed.versionCode})",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 24.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            textAlign = TextAlign.Center,
        )
    }
}
