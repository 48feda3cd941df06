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
        p1: LazyItemScope,
        p2: Int
    ) {
        // p2 must be a valid index into items.
        val info = items[p2]
        // The second callback only records the device in forgetTarget.
        DeviceRow(
            info,
            { session.connect(info, true) },
            { forgetTarget.value = info })
    }
}
