/*
 * Retries uploads that were recorded as issues. Targets are processed one at a time, in list
 * order: the stored URI is uploaded again to its folder with the given conflict policy. On success
 * the issue is marked resolved. On any exception it is recorded again under the same issue id with
 * the new error, so one failure does not stop the remaining targets.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.UploadIssue
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

internal suspend fun resolveTargets(
    targets: List<UploadIssue>,
    policy: String?,
    context: Context,
    securePrefs: SecurePrefs,
) {
    // Для conflict_policy=replace нужен id существующего файла
    // (берём из existing.id).
    for (target in targets) {
        val uri = Uri.parse(target.uriString)
        val replaceId =
            if (policy == "replace") {
                // optInt yields 0 when the key is missing, and takeIf drops that. For example,
                // existing {"id":42} gives 42, while {} or a null existing gives null, so no
                // replace id is passed.
                target.existing?.optInt("id")?.takeIf { it > 0 }
            } else {
                null
            }
        try {
            MeApiClient.uploadUri(
                context = context,
                prefs = securePrefs,
                uri = uri,
                folderId = target.folderId,
                conflictPolicy = policy,
                replaceFileId = replaceId,
            )
            // Reached only when uploadUri returned without throwing.
            UploadIssuesStore.markStatus(listOf(target.id), "resolved")
        } catch (e: Exception) {
            UploadIssuesStore.record(
                name = target.name,
                folderId = target.folderId,
                uriString = target.uriString,
                sizeBytes = target.sizeBytes,
                err = e,
                issueId = target.id,
            )
        }
    }
}
