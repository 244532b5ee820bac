/*
 * Renders the body of a share-import panel: a heading, a status line, an optional progress bar and
 * error text, and an upload button. The caller supplies the state holders and shares them with the
 * upload action, which writes the uploading, progress, error and issue flags. This composable
 * reads those values back on each recomposition. The button is enabled only when no upload or load
 * is running and at least one shared URI exists.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class ShareImportSectionContent(
    private val shareUris: List<Uri>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val securePrefs: SecurePrefs,
    private val pathLine: String,
    private val parentId: Int?,
    private val onFinished: () -> Unit,
    private val statusState: MutableState<String>,
    private val uploadingState: MutableState<Boolean>,
    private val progressState: MutableIntState,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val showUploadIssuesState: MutableState<Boolean>,
) {
    /**
     * Called as a composable with the receiving column's scope; each recomposition rereads the
     * state values, so writes from the upload action redraw the status, bar, error and label.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("Выберите папку на диске", style = MaterialTheme.typography.titleMedium)
        // Shows the status message when it has non-whitespace text, otherwise falls back to the
        // path line; for example, a status of "  " displays pathLine.
        Text(
            text = statusState.value.ifBlank { pathLine },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (uploadingState.value) {
            val progressPercent = progressState.intValue
            // The progress lambda is remembered per percent value, so a new one is made only when
            // the percent changes; a percent of 45 gives 0.45f for the indicator.
            val progress = remember(progressPercent) {
                { progressPercent / 100f }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )
        }
        // Error text appears only while the error state is non-null.
        errorState.value?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Example: two shared URIs with no upload or load running gives true; an empty share list
        // keeps the button disabled regardless of the other flags.
        val canUpload = !uploadingState.value && !loadingState.value && shareUris.isNotEmpty()
        val uploadModifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
        // The action is rebuilt only when one of these inputs changes; the state holders are
        // passed in without being keys, and the action updates them directly.
        val uploadAction = remember(
            shareUris,
            scope,
            context,
            securePrefs,
            pathLine,
            parentId,
            onFinished,
        ) {
            ShareImportScreenUploadAction(
                shareUris = shareUris,
                scope = scope,
                uploading = uploadingState,
                progress = progressState,
                error = errorState,
                context = context,
                securePrefs = securePrefs,
                pathLine = pathLine,
                onFinished = onFinished,
                parentId = parentId,
                showUploadIssues = showUploadIssuesState,
            )
        }
        // onClick takes the remembered action itself, which is callable with no arguments.
        Button(
            onClick = uploadAction,
            modifier = uploadModifier,
            enabled = canUpload,
        ) {
            Icon(imageVector = Icons.Outlined.Upload, contentDescription = null)
            // While uploading, the label shows the live percent, e.g. "Загрузка… 45%"; otherwise
            // it shows the number of shared items, e.g. three URIs give "Загрузить сюда (3)".
            Text(
                text = if (uploadingState.value) {
                    "Загрузка… ${progressState.intValue}%"
                } else {
                    "Загрузить сюда (${shareUris.size})"
                },
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
