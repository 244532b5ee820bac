/*
 * Appends the folder's id and name as a new crumb by assigning a fresh list, so observers of the
 * state see the change.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState
import ru.zenrovia.clouddrive.api.TreeFolder

private class ShareImportCrumbAction(
    private val folder: TreeFolder,
    private val crumbsState: MutableState<List<ImportCrumb>>,
) : () -> Unit {
    override fun invoke() {
        crumbsState.value = crumbsState.value + ImportCrumb(folder.id, folder.name)
    }
}
