/*
 * Draws the list row for items[index], wiring the row's two callbacks to a session connect and to
 * marking that device in forgetTarget.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.session.LoggerSession

private class DeviceItem(
    private val items: List<DeviceInfo>,
    private val session: LoggerSession,
    private val forgetTarget: MutableState<DeviceInfo?>
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be a valid index into items.
        val info = items[index]
        DeviceRow(
            info,
            { session.connect(info, true) },
            { forgetTarget.value = info })
    }
}
