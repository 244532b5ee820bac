/*
 * Draws the status block of the files screen from a set of shared Compose state holders passed in
 * by the caller. Each state decides one row: a search field, a status line, a dedup line, a
 * transfer progress row or a plain loading bar, and an upload-issues chip. Reading `.value` inside
 * Content subscribes it to those holders, so changing any of them elsewhere redraws the block. The
 * only writes happen here through the search field, the cancel button and the issues chip.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/**
 * Holds references to the caller's state objects rather than copies, so every edit made here is
 * seen by all other readers of the same holders.
 */
internal class FilesScreenSectionCardContent(
    private val searchVisible: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val statusText: MutableState<String>,
    private val dedupText: MutableState<String>,
    private val transferVisible: MutableState<Boolean>,
    private val progress: MutableIntState,
    private val transferIsDownload: MutableState<Boolean>,
    private val transferJob: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val openUploadIssueCount: MutableIntState,
    private val showUploadIssues: MutableState<Boolean>,
) {
    @Composable
    internal fun ColumnScope.Content() {
        // The search field is a controlled input: each keystroke writes straight into searchQuery,
        // and the field shows whatever that state holds.
        if (searchVisible.value) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Поиск в папке") },
                singleLine = true,
            )
        }
        // Blank status or dedup text, including whitespace only, hides its line instead of leaving
        // an empty gap.
        if (statusText.value.isNotBlank()) {
            Text(statusText.value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (dedupText.value.isNotBlank()) {
            Text(dedupText.value, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
        // The transfer row and the general loading bar exclude each other, and the transfer row
        // wins when both flags are set.
        if (transferVisible.value) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Determinate bar only while a partial percentage is known
                if (progress.intValue in 1..99) {
                    // The percentage maps to the 0..1 fraction, so 42 gives 0.42, while 0 and 100
                    // fall through to the indeterminate bar below.
                    LinearProgressIndicator(progress = { progress.intValue / 100f }, modifier = Modifier.weight(1f))
                } else {
                    LinearProgressIndicator(modifier = Modifier.weight(1f))
                }
                if (transferIsDownload.value) {
                    // Cancel is offered only for downloads. It hands the shared job, visibility,
                    // busy, progress and status holders to cancelTransfer.
                    IconButton(onClick = { cancelTransfer(transferJob, transferVisible, busy, progress, statusText) }) {
                        Icon(Icons.Rounded.Clear, contentDescription = "Отменить скачивание")
                    }
                }
            }
        } else if (loading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The issues chip stays hidden during a transfer and when the count is zero. A click only
        // sets showUploadIssues to true, and whatever reads that flag decides what opens.
        if (!transferVisible.value && openUploadIssueCount.intValue > 0) {
            FilterChip(
                selected = false,
                onClick = { showUploadIssues.value = true },
                label = { Text("Ошибки загрузки: ${openUploadIssueCount.intValue}") },
                leadingIcon = { Icon(Icons.Rounded.Error, null) },
            )
        }
    }
}
