package systems.melnonia.mobile.device

import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.protocol.LoggerCommands

/**
 * One editable setup field: a grouping [section], a [kind] that picks the row widget, an [applies]
 * gate, load [format], a [validate] pre-flight, a write-back [writer] and a [setter] that folds the
 * typed value back into the setup model.
 */
class FieldSpec(
    val key: String,
    val label: String,
    val section: Section,
    val kind: FieldKind,
    /** Help text for the row. */
    val hint: String = "",
    val maxLength: Int = 0,
    /** Sub-section heading for this row. */
    val group: String? = null,
    /** Gate: is this field usable on the given device type? */
    val applies: (DeviceType) -> Boolean = { true },
    /**
     * Selectable options for a CHOICE field, given the device type. Empty by default.
     */
    choices: (DeviceType) -> List<Choice> = { emptyList() },
    /**
     * Option values disabled in the given context; empty set means all selectable.
     */
    disabledChoices: (SaveContext) -> Set<String> = { emptySet() },

    /** Draft- and setup-aware enable predicate. */
    val enabledWhen: (SaveContext) -> Boolean = { true },
    /** Whether this field is written regardless of changes. */
    resendWhen: (SaveContext) -> Boolean = { false },
    /**
     * On-toggle hook. Receives the new row state plus save context and returns the replacement
     * field values for the draft.
     */
    val onToggle: ((Boolean, SaveContext) -> Map<String, String>)? = null,

    /** Field value from the snapshot model. */
    load: (LoggerSetup) -> String,
    /** Cross-field pre-flight. `null` = ok, else the blocking message. */
    val validate: (String, SaveContext) -> String? = { _, _ -> null },
    /**
     * Write a single field to the device. [ctx] carries the snapshot, the in-progress draft and the
     * device type.
     */
    send: suspend (commands: LoggerCommands, value: String, ctx: SaveContext) -> LoggerCommands.Outcome<*>,

    /**
     * Fold the typed [value] back into the setup model.
     */
    apply: (LoggerSetup, String, SaveContext) -> LoggerSetup,
    /** Fields with the same group are written by one command (e.g. an alarm's switch, point and hysteresis). */
    val sendGroup: String? = null,
) {
    val options = choices
    val disabledOptions = disabledChoices
    val forceWhen = resendWhen
    val format = load
    private val writer = send
    private val setter = apply

    /** Is [draftValue] a change vs the live [setup]? */
    fun isDirty(setup: LoggerSetup, draftValue: String?): Boolean =
        draftValue != null && draftValue != format(setup)

    /** Write this field's value to the device. */
    suspend fun write(c: LoggerCommands, value: String, ctx: SaveContext): LoggerCommands.Outcome<*> =
        writer(c, value, ctx)

    /** Fold [value] back into the setup model. */
    fun apply(setup: LoggerSetup, value: String, ctx: SaveContext): LoggerSetup = setter(setup, value, ctx)
}
