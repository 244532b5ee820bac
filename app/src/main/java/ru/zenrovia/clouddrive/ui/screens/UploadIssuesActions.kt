/*
 * Lays out the action buttons of an upload-issue dialog from two issue lists. The Replace, Rename
 * and Skip buttons always act on names, and two more buttons act on twins and appear only when
 * that list is non-empty. Every handler maps its list to ids, passes them to one callback and then
 * calls onDismiss.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.zenrovia.clouddrive.transfer.UploadIssue

/** Action buttons for the upload-issue dialog; each passes the affected issue ids on and then dismisses. */
@Composable
internal fun UploadIssuesActions(
        names: List<UploadIssue>,
        twins: List<UploadIssue>,
        onReplace: (List<String>) -> Unit,
        onRename: (List<String>) -> Unit,
        onDrop: (List<String>) -> Unit,
        onSkip: (List<String>) -> Unit,
        onDismiss: () -> Unit,
) {
    // An empty names list still shows this button and hands an empty id list to onReplace.
    Button(
            onClick = {
                onReplace(names.map { it.id })
                onDismiss()
            }
    ) { Text("Заменить") }
    OutlinedButton(
            onClick = {
                onRename(names.map { it.id })
                onDismiss()
            }
    ) { Text("Переименовать") }
    // When twins is empty these two buttons are not composed, so onDrop can only be reached with
    // twin ids.
    if (twins.isNotEmpty()) {
        // Reuses onRename, so the caller can tell this from the Rename button only by which ids
        // arrive.
        OutlinedButton(
                onClick = {
                    onRename(twins.map { it.id })
                    onDismiss()
                }
        ) { Text("Переимен. копии") }
        TextButton(
                onClick = {
                    onDrop(twins.map { it.id })
                    onDismiss()
                }
        ) { Text("Свернуть копии") }
    }
    OutlinedButton(
            onClick = {
                onSkip(names.map { it.id })
                onDismiss()
            }
    ) { Text("Пропустить") }
}
