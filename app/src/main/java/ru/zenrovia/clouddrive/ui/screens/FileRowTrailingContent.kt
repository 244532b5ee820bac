/*
 * Fills the trailing slot of a file row. In selection mode it draws a check mark that reflects
 * whether the row is selected. Otherwise it draws a menu button that opens the action sheet for
 * this row's resource.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FileRowTrailingContent(
    private val selecting: Boolean,
    private val resource: BrowserResource,
    private val selectedFolderIds: MutableState<Set<Int>>,
    private val sheetResource: MutableState<BrowserResource?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (selecting) {
            SelectionCheck(selected = resource.id in selectedFolderIds.value)
        } else {
            // The holder is passed rather than its value, so setSheetResource can write this
            // resource into state shared with the rest of the screen.
            IconButton(onClick = { setSheetResource(sheetResource, resource) }) {
                MoreIcon()
            }
        }
    }
}
