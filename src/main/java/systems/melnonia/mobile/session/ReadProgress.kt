/*
 * Holds a progress snapshot: how many items are done out of total, plus a label.
 */
package systems.melnonia.mobile.session

data class ReadProgress(val done: Int, val total: Int, val label: String)
