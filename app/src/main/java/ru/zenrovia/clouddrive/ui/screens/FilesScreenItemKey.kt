package ru.zenrovia.clouddrive.ui.screens

// Maps a list index to the key of the item at that index.
internal class FilesScreenItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> (Any) {
  /**
   * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
   */
  override operator fun invoke(index: Int): Any =
    key.invoke(items[index])
}
