package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.session.LoggerSession

// Renders the scanned device at the given index as a row; the click handler
// is remembered per session and device.
fun deviceItemContent(
    items: List<DeviceInfo>,
    session: LoggerSession,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val info = items[index]
    val onClick = remember(session, info) { { session.connect(info) } }
    DeviceRow(info, onClick, {})
}
