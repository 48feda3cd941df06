package systems.melnonia.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import systems.melnonia.mobile.ui.App
import systems.melnonia.mobile.ui.theme.MelnoNiaTheme

/**
 * Single activity: hosts the Compose [App] for the process-wide [LoggerSession] held by
 * [MobileApp]. The session lives in the Application, so it survives activity recreation.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        // Throws ClassCastException unless the manifest declares MobileApp as the application
        // class.
        val app = application as MobileApp
        setContent {
            MelnoNiaTheme {
                // The session comes from the Application, so a recreated activity shows the same
                // session and its state.
                App(app.session)
            }
        }
    }
}
