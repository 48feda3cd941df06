/*
 * Result of saving one field: Saved, or Failed with a message.
 */
package systems.melnonia.mobile.session

sealed class FieldResult {
    object Saved : FieldResult()
    data class Failed(val message: String) : FieldResult()
}
