/*
 * Renders one InfoRow labelled Signal strength showing signalPercent followed by a percent sign,
 * mono false.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.model.LoggerSetup

internal class SignalStrengthRow(private val setup: LoggerSetup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The number is inserted as is, so 75 is shown as "75%".
        InfoRow("Signal strength", "${setup.signalPercent}%", mono = false)
    }
}
