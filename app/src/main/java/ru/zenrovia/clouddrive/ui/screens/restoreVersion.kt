/*
 * Restores an earlier version of a file and then reloads the current folder. The private suspend
 * helper only forwards file id and version id to the API client. The public restoreVersion, used
 * by a version row's button, sets busy and launches on the given scope. It runs the request on the
 * IO dispatcher, clears versionsTarget and calls refresh with the folder, selection, quota and
 * loading state for parentId. A failure goes to showError, and busy is cleared either way.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.FileVersion
import ru.zenrovia.clouddrive.api.TreeFile
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Restores the chosen version of this file by file id and version id.
 */
private suspend fun restoreVersion(prefs: SecurePrefs, file: BrowserResource, versionId: Int): JSONObject =
    MeApiClient.restoreVersion(prefs, file.id, versionId)

/**
 * Кнопка «Restore» строки версии: восстанавливает версию, закрывает список версий и обновляет
 * папку.
 */
internal fun restoreVersion(
    resource: BrowserResource,
    version: FileVersion,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    context: Context,
    prefs: SecurePrefs,
    versionsTarget: MutableState<BrowserResource?>,
    enrolled: Boolean,
    folders: MutableState<List<TreeFolder>>,
    files: MutableState<List<TreeFile>>,
    usedBytes: MutableState<Long>,
    quotaBytes: MutableState<Long>,
    selectedFolderIds: MutableState<Set<Int>>,
    selectedFileIds: MutableState<Set<Int>>,
    selectionMode: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    parentId: Int?,
) {
    // Set before launch, so busy is already true when this call returns and stays true until the
    // coroutine's finally block.
    busy.value = true
    scope.launch {
        try {
            // The returned JSON is not read; only whether the call throws decides which branch
            // runs.
            withContext(Dispatchers.IO) { restoreVersion(prefs, resource, version.id) }
            Toast.makeText(context, "Версия восстановлена", Toast.LENGTH_SHORT).show()
            // Setting the target to null closes the versions list, but only after the restore has
            // succeeded.
            versionsTarget.value = null
            refresh(enrolled, scope, folders, files, usedBytes, quotaBytes, selectedFolderIds, selectedFileIds, selectionMode, statusText, loading, prefs, parentId, context)
        } catch (e: Exception) {
            showError(context, statusText, "Не удалось восстановить версию", e)
        } finally {
            // Runs after success, failure or cancellation alike, so busy is never left true.
            busy.value = false
        }
    }
}
