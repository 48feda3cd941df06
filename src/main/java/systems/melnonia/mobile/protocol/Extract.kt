/*
 * Reads values from bracketed key=value tags in reply strings: data copies the text after the
 * first case-insensitive "[key=" up to its closing bracket, and int, double and bool trim and
 * convert that text, yielding null when absent or unparseable.
 */
package systems.melnonia.mobile.protocol

/** Parses the `[A=v][B=v]…` pseudo-tag syntax used in logger reply strings. */
object Extract {
    /** The string after `[key=` up to the matching `]`, honouring nested brackets. */
    fun data(source: String, key: String): String? {
        val marker = "[$key="
        val start = source.indexOf(marker, ignoreCase = true)
        if (start < 0) return null
        val out = StringBuilder()
        // Depth counts the marker's own bracket, so inner tags stay in the value: "[A=x[B=1]y]"
        // gives "x[B=1]y".
        var depth = 1
        var i = start + marker.length
        while (i < source.length) {
            val c = source[i]
            when (c) {
                ']' -> { depth--; if (depth == 0) return out.toString(); out.append(c) }
                '[' -> { depth++; out.append(c) }
                else -> out.append(c)
            }
            i++
        }
        // An unclosed tag yields the rest of the source.
        return out.toString()
    }

    fun int(source: String, key: String): Int? = data(source, key)?.trim()?.toIntOrNull()
    fun double(source: String, key: String): Double? = data(source, key)?.trim()?.replace("%", "")?.toDoubleOrNull()
    fun bool(source: String, key: String): Boolean? = when (data(source, key)?.trim()?.uppercase()) {
        "1", "YES", "ON", "TRUE" -> true
        "0", "NO", "OFF", "FALSE" -> false
        else -> null
    }
}
