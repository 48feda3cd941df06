// Stands in for starting the app on a phone: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
// (add -Dlauncher.connect=true to connect to the stand-in logger); prints the screen, writes target/screen.png.
package systems.melnonia.mobile.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import systems.melnonia.mobile.ComposeRoots
import systems.melnonia.mobile.MainActivity
import systems.melnonia.mobile.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], shadows = [ShadowLoggerDevice::class], qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @get:Rule val roots = ComposeRoots()

    @Test
    fun start() {
        val logger = StandIns.phoneUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIns.idle(4000)
        StandIns.discover(logger)
        StandIns.idle(1000)
        StandIns.idle(60_000) { !splash(activity) } // the splash's fade runs on real time when drawn natively
        show(activity, "scan screen", "target/screen.png")
        if (System.getProperty("launcher.connect") != "true") return
        click(activity, logger.name)
        StandIns.idle(60_000) { roots.texts().let { t -> "Disconnect" in t && t.none { it.startsWith("Reading ") } } }
        StandIns.idle(3000) // the firmware check after the read
        show(activity, "device screen", "target/device.png")
    }

    private fun show(activity: Activity, title: String, png: String) {
        println("---- $title ----\n" + roots.texts().joinToString("\n") + "\n----")
        val decor = activity.window.decorView
        decor.invalidate() // with the display paused, the last drawn frame may predate the splash's fade
        StandIns.idle(100)
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File(png).apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote $png")
    }

    /** Whether the splash (the logo, described by the app's name) is still composed. */
    private fun splash(activity: Activity): Boolean {
        val name = activity.getString(R.string.app_name)
        fun has(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(name) == true || n.children.any(::has)
        return roots.nodes().any(::has)
    }

    /** Taps the clickable node that holds [text] in the activity's Compose tree. */
    private fun click(activity: Activity, text: String) {
        fun views(v: View): Sequence<View> =
            sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { text in it.text } == true) n else n.children.firstNotNullOfOrNull(::find)
        val root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
        var node = find(root.semanticsOwner.unmergedRootSemanticsNode)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
