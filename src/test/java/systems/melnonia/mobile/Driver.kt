package systems.melnonia.mobile

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives MainActivity through the Compose semantics trees (ComposeRoots): find by text, click,
 * long-click, type; the main looper is idled in a loop, with real pauses for the link threads.
 */
class Driver(private val roots: ComposeRoots) {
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
}
