/*
 * Renders one InfoRow labelled Description that shows the setup's description text unchanged, with
 * mono passed as false.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class DescriptionRow(private val setup: LoggerSetup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow("Description", setup.description, mono = false)
    }
}
