/*
 * Builds a lazy-list group label whose text depends on how many scripts are given.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import systems.melnonia.mobile.device.FactoryDefaults

/**
 * Two or more scripts get the plural label; an empty or single-entry list gets "Factory default".
 */
internal fun scriptsLabelItem(scripts: List<FactoryDefaults.Script>): @Composable LazyItemScope.() -> Unit = {
    GroupLabel(if (scripts.size > 1) "Default setup scripts" else "Factory default")
}
