package systems.melnonia.mobile.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause-or-dispose result for a resume/pause effect whose cleanup does nothing.
 */
class OnPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to clean up on pause or dispose.
    }
}
