/*
 * Maps a list index to the key of the version at that position.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.FileVersion

internal class ItemKeyAt(
    val key: (FileVersion) -> Any,
    val items: List<FileVersion>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
