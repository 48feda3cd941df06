package systems.melnonia.mobile.ui

// Maps a lazy-list index to the caller's content type for the item at that index.
fun <T> itemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
