package systems.melnonia.mobile

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.rules.ExternalResource

/**
 * Collects every Compose root created during a test (the activity's and each dialog's window)
 * and reads the texts of their semantics trees, with no ui-test library.
 */
class ComposeRoots : ExternalResource() {
    private val roots = mutableListOf<ViewRootForTest>()

    override fun before() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    override fun after() {
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** The root nodes of the windows still showing (a closed dialog's root is left out). */
    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.map { it.semanticsOwner.unmergedRootSemanticsNode }

    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        nodes().forEach(::walk)
        return out
    }
}
