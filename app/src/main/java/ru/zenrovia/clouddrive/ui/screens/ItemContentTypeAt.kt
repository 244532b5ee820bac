/*
 * Maps a list index to the content type of the version at that position.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.FileVersion

internal class ItemContentTypeAt(
    val contentType: (FileVersion) -> Any?,
    val items: List<FileVersion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
