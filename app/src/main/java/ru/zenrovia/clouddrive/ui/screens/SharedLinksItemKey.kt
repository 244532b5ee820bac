package ru.zenrovia.clouddrive.ui.screens

// Maps a lazy list index to the key of the item at that position.
class SharedLinksItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must lie within items. Keys must be unique, since a lazy list rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
