package systems.melnonia.mobile.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState
import systems.melnonia.mobile.update.UpdateChecker

// Router: picks the screen for the current session state and overlays the splash.
@Composable
fun App(session: LoggerSession) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by session.state.collectAsStateWithLifecycle()
    val view = LocalView.current
    val ctx = LocalContext.current

    // One update check per app session; the user can dismiss the banner.
    var update by remember { mutableStateOf<UpdateChecker.Update?>(null) }
    // Dismissal survives recreation, while update does not and is fetched again, so a dismissed
    // banner stays hidden.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { update = UpdateChecker.check(ctx) }

    // Keep the screen on while connecting or connected.
    val keepOn = state is SessionState.Ready || state is SessionState.Connecting
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        // Changing keepOn disposes the old effect first, clearing the flag, then the new one
        // applies keepOn. Leaving the composition always clears it.
        onDispose { view.keepScreenOn = false }
    }

    when (val s = state) {
        is SessionState.Idle ->
            ScanScreen(session, failed = null, update = if (dismissed) null else update) { dismissed = true }
        is SessionState.Failed ->
            ScanScreen(session, failed = s, update = if (dismissed) null else update) { dismissed = true }
        is SessionState.Connecting -> ConnectScreen(session, s)
        is SessionState.Ready -> DeviceScreen(session, s)
    }

    // Splash shown over the whole app, fades out after 3s.
    val splashVisible = rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // splashVisible survives recreation, but this effect restarts. Once hidden, the splash
        // stays hidden. If it is still visible, the full delay runs again.
        if (splashVisible.value) {
            delay(SPLASH_MS)
            splashVisible.value = false
        }
    }
    AnimatedVisibility(
        visible = splashVisible.value,
        exit = fadeOut(animationSpec = tween(400)),
    ) {
        Splash()
    }
}

/** How long the splash holds before fading out. */
private const val SPLASH_MS = 3000L
