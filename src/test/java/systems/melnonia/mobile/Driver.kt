package systems.melnonia.mobile

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Drives MainActivity through the Compose semantics trees (ComposeRoots): find by text, click,
 * long-click, type; the main looper is idled in a loop, with real pauses for the link threads.
 */
class Driver(private val roots: ComposeRoots) {
    // Compose's main-thread dispatcher outlives a test; a frame or task it had scheduled went with
    // the last test's looper queue, and it would wait for it forever. Clear that before starting.
    init {
        val d = AndroidUiDispatcher.CurrentThread[ContinuationInterceptor]!!
        fun f(name: String) = d.javaClass.getDeclaredField(name).apply { isAccessible = true }
        (f("toRunOnFrame").get(d) as MutableList<*>).clear()
        (f("toRunTrampolined").get(d) as MutableCollection<*>).clear()
        f("scheduledFrameDispatch").setBoolean(d, false)
        f("scheduledTrampolineDispatch").setBoolean(d, false)
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val session get() = (activity.application as MobileApp).session

    /** Lets [ms] of main-looper time pass (the splash, animations, delays). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles until [check] holds, for at most [seconds] of real time. */
    fun until(what: String, seconds: Int = 20, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            advance(50)
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen shows ${roots.texts()}")
    }

    fun texts() = roots.texts()
    fun shows(text: String) = texts().any { text in it }
    fun waitFor(text: String, seconds: Int = 20) = until("\"$text\"", seconds) { shows(text) }

    private fun find(text: String): SemanticsNode? {
        fun SemanticsNode.own() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text))
        fun walk(n: SemanticsNode): SemanticsNode? =
            if (n.own().any { it == text }) n else n.children.firstNotNullOfOrNull(::walk)
        return roots.nodes().firstNotNullOfOrNull(::walk)
            ?: roots.nodes().firstNotNullOfOrNull { r ->
                fun loose(n: SemanticsNode): SemanticsNode? =
                    if (n.own().any { text in it }) n else n.children.firstNotNullOfOrNull(::loose)
                loose(r)
            }
    }

    private fun node(text: String) = find(text) ?: run { waitFor(text); find(text)!! }

    /** Clicks the nearest clickable at or above the node that shows [text]. */
    fun click(text: String) {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: fail("nothing clickable shows \"$text\"") as Nothing).config[SemanticsActions.OnClick].action!!()
        advance(100)
    }

    fun longClick(text: String) {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnLongClick) == null) n = n.parent
        (n ?: fail("nothing long-clickable shows \"$text\"") as Nothing).config[SemanticsActions.OnLongClick].action!!()
        advance(100)
    }

    /** Types [value] into the text field labelled [label] (or the only one, when null). */
    fun type(label: String?, value: String) {
        fun fields(n: SemanticsNode): List<SemanticsNode> =
            (if (n.config.getOrNull(SemanticsActions.SetText) != null) listOf(n) else emptyList()) +
                n.children.flatMap(::fields)
        fun SemanticsNode.all(): List<String> = (config.getOrNull(SemanticsProperties.Text)?.map { it.text }
            .orEmpty()) + children.flatMap { it.all() }
        val all = roots.nodes().flatMap(::fields)
        val field = if (label == null) all.last() else all.firstOrNull { f -> f.all().any { label in it } }
            ?: fail("no text field \"$label\" in ${texts()}") as Nothing
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        advance(100)
    }

    /** Whether the nearest clickable at or above the node that shows [text] is enabled. */
    fun enabled(text: String): Boolean {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n != null && n.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Clicks [text] in the topmost window (a dialog over the screen), where the screen may show it too. */
    fun clickInDialog(text: String) {
        fun walk(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) n
            else n.children.firstNotNullOfOrNull(::walk)
        waitFor(text)
        var n = roots.nodes().lastOrNull()?.let(::walk)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: fail("no \"$text\" to click in the dialog") as Nothing).config[SemanticsActions.OnClick].action!!()
        advance(100)
    }

    /** Clicks the first enabled clickable that shows exactly [text], where several show it (a Save per card). */
    fun clickEnabled(text: String) {
        fun walk(n: SemanticsNode): List<SemanticsNode> =
            listOfNotNull(n.takeIf { n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }) +
                n.children.flatMap(::walk)
        val target = roots.nodes().flatMap(::walk).firstNotNullOfOrNull { t ->
            generateSequence(t) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
                ?.takeIf { it.config.getOrNull(SemanticsProperties.Disabled) == null }
        } ?: fail("no enabled \"$text\" in ${texts()}") as Nothing
        target.config[SemanticsActions.OnClick].action!!()
        advance(100)
    }
}
