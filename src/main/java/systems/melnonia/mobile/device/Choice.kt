/*
 * pairs a value sent on the wire with its display label.
 */
package systems.melnonia.mobile.device

data class Choice(val wire: String, val label: String)
