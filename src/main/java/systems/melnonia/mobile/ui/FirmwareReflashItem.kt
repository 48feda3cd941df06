/*
 * Builds a lazy-list item whose button label carries the firmware version and whose click only
 * raises the confirmUpgrade flag.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import systems.melnonia.mobile.session.FirmwareInfo

/**
 * If firmware, its entry or the version is null, string templating writes "null" into the label,
 * giving "Re-flash firmware null".
 */
internal fun firmwareReflashItem(
    firmware: State<FirmwareInfo?>,
    busy: State<Boolean>,
    confirmUpgrade: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    val version = firmware.value?.entry?.version
    ToolButton("Re-flash firmware $version", busy.value) { confirmUpgrade.value = true }
}
