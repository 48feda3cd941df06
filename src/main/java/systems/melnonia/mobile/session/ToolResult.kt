package systems.melnonia.mobile.session

/** What a tool reports: label/value [rows], or an [error] shown instead. No rows and no error = still working. */
data class ToolResult(
    val title: String,
    val rows: List<Pair<String, String>> = emptyList(),
    val error: String? = null,
)
