/*
 * Packages a row's long-press handler as a zero-argument function. It captures the resource, the
 * selection flag at construction and the selection state holders, and forwards them to
 * onItemLongClick.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState

internal class ItemLongClickAction(
    private val resource: BrowserResource,
    private val selecting: Boolean,
    private val selectionMode: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<Int>>,
    private val selectedFileIds: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // The resource comes first in the constructor but goes last here, to match
        // onItemLongClick's positional parameters.
        onItemLongClick(
            selecting,
            selectionMode,
            selectedFolderIds,
            selectedFileIds,
            resource,
        )
    }
}
