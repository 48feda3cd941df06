/*
 * Shows a voltage with two decimals in the US locale, so 3.4 becomes "3.40 V" whatever the device
 * locale.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Locale

private class VoltageItem(private val v: Double) {

    @Composable
    fun LazyItemScope.Content() {
            InfoRow("Voltage", "%.2f V".format(Locale.US, v))
        }
}
