/*
 * Draws a filled retry button and an outlined skip button for the issues in other. Each click
 * sends the id of every issue to its callback, then calls onDismiss.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.zenrovia.clouddrive.transfer.UploadIssue

internal class UploadIssuesDialogOtherActions(
    private val onRetry: (List<String>) -> Unit,
    private val other: List<UploadIssue>,
    private val onDismiss: () -> Unit,
    private val onSkip: (List<String>) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The id list is rebuilt from other on each click. onRetry is called before onDismiss.
        Button(onClick = {
            onRetry(other.map { i -> i.id })
            onDismiss()
        }, content = { Text("Повторить") })
        // Skip uses the same ids and call order as retry, but calls onSkip instead.
        OutlinedButton(onClick = {
            onSkip(other.map { i -> i.id })
            onDismiss()
        }, content = { Text("Пропустить") })
    }
}
