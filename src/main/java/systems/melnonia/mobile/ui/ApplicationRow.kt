/*
 * Renders one InfoRow labelled Application whose value is ApplicationTypes.label applied to the
 * setup's application code, with mono passed as false.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.device.ApplicationTypes
import systems.melnonia.mobile.model.LoggerSetup

internal class ApplicationRow(private val setup: LoggerSetup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow("Application", ApplicationTypes.label(setup.applicationCode), mono = false)
    }
}
