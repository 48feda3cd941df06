package systems.melnonia.mobile.ui

// Maps a lazy-list index to the caller's key for the item at that index.
fun <T> itemKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
