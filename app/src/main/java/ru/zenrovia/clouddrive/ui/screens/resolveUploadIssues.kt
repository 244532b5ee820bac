/*
 * Retries failed uploads one by one, re-uploading each issue's URI into its folder under the given
 * conflict policy. Upload percentages go to progressState and to a transfer notification, and
 * upload stats become a dedup message. A successful upload marks the issue resolved in
 * UploadIssuesStore, and a failure is recorded again. Cancellation is checked before each item, so
 * items already marked resolved stay resolved.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.SyncNotifier
import ru.zenrovia.clouddrive.transfer.UploadIssue
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

internal suspend fun resolveUploadIssues(
    targets: List<UploadIssue>,
    policy: String?,
    context: Context,
    securePrefs: SecurePrefs,
    progressState: MutableIntState,
    scope: CoroutineScope,
    dedupState: MutableState<String>
) {
    targets.forEach { issue ->
        coroutineContext.ensureActive()
        val uri = Uri.parse(issue.uriString)
        // Only the "replace" policy passes an existing file id to overwrite. An absent id, or one
        // of 0 or below, gives null: id 42 gives 42, and a missing id gives null.
        val overwriteId =
            if (policy == "replace") issue.existing?.optInt("id")?.takeIf { it > 0 } else null
        try {
            MeApiClient.uploadUri(
                context = context,
                prefs = securePrefs,
                uri = uri,
                folderId = issue.folderId,
                onProgress = { percent ->
                    progressState.intValue = percent
                    SyncNotifier.showTransferProgress(
                        context = context,
                        title = "Повтор: ${issue.name}",
                        stage = "Выгрузка · $percent%",
                        progress = percent
                    )
                },
                onStats = { stats ->
                    scope.launch {
                        // The state write is launched on scope rather than done inline. A null
                        // message becomes an empty string, which clears earlier text.
                        dedupState.value = buildDedupMessage(stats) ?: ""
                    }
                },
                conflictPolicy = policy,
                replaceFileId = overwriteId
            )
            UploadIssuesStore.markStatus(listOf(issue.id), "resolved")
        } catch (exc: Exception) {
            // The failure is recorded with the original issue's id and details, and the loop goes
            // on to the next issue.
            UploadIssuesStore.record(
                name = issue.name,
                folderId = issue.folderId,
                uriString = issue.uriString,
                sizeBytes = issue.sizeBytes,
                err = exc,
                issueId = issue.id
            )
        }
    }
}
