package ru.zenrovia.clouddrive.ui.screens

// Maps a list index to the key of the item at that index.
private fun <T> itemKeyLookup(key: (T) -> Any, items: List<T>): (Int) -> Any {
    // Reads items on each call, so an out-of-range index throws.
    return { i -> key(items[i]) }
}
