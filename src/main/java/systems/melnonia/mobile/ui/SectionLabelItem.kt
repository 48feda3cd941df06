/*
 * Chooses the heading over found devices: the empty-result message appears only once scanning has
 * stopped with none found, otherwise the plain label shows.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import systems.melnonia.mobile.bt.DeviceInfo

private class SectionLabelItem(
    private val foundList: List<DeviceInfo>,
    private val scanning: State<Boolean>
) {

    @Composable
    fun invoke(scope: LazyItemScope) {
        SectionLabel(if (foundList.isEmpty() && !scanning.value) "No new loggers found" else "Found")
    }
}
