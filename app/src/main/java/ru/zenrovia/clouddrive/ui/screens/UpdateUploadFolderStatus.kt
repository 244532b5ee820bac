/*
 * Picks a status message for an upload folder based on whether UploadIssuesStore still reports
 * open issues.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

internal fun updateUploadFolderStatus(statusText: MutableState<String>, openUploadIssueCount: MutableIntState) {
    statusText.value =
        if (UploadIssuesStore.openIssues().isNotEmpty()) {
            "Папка: только конфликты имени"
        } else {
            "Папка пуста"
        }
    // Refreshes the issue counter after the status text is set.
    syncUploadIssueCount(openUploadIssueCount)
}
