/*
 * Renders one setup section as a lazy list item by reading shared session state and passing it,
 * with callbacks into the session, to SectionCard. Draft, results, saving and busy values are read
 * during composition, so their changes recompose this item.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import systems.melnonia.mobile.device.FieldSpec
import systems.melnonia.mobile.device.Section
import systems.melnonia.mobile.device.SetupFields
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.session.FieldResult
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState

// Lazy list item showing one setup section as a card.
internal class SetupTabItemContent(
  private val section: Section,
  private val state: SessionState.Ready,
  private val fields: List<FieldSpec>,
  private val setup: LoggerSetup,
  private val session: LoggerSession,
  private val draftState: State<Map<String, String>>,
  private val resultsState: State<Map<String, FieldResult>>,
  private val savingState: State<Section?>,
  private val busyState: State<Boolean>,
) {

  /**
   * Declared as an operator extension on LazyItemScope, so an instance can be called directly
   * inside a lazy item block.
   */
  @Composable
  operator fun LazyItemScope.invoke() {

    val title = SetupFields.title(section, state.type)
    val draft by draftState
    val results by resultsState
    // True only for the section currently being saved; null means no section is saving.
    val saving = savingState.value == section
    val busy by busyState
    // Remembered so the callback keeps the same instance across recompositions until the session
    // changes.
    val onDraftChange = remember(session) { session::updateDraft }
    // Keyed on both session and section so the save lambda is rebuilt only when either changes.
    val save = remember(session, section) { { session.saveSection(section) } }
    val cancel = remember(session, section) { { session.discardDraft(section) } }

    SectionCard(
      title = title,
      fields = fields,
      setup = setup,
      draft = draft,
      results = results,
      saving = saving,
      busy = busy,
      onDraftChange = onDraftChange,
      save = save,
      cancel = cancel,
      state = state
    )
  }
}
