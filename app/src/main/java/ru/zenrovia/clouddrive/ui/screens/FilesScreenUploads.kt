package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFile
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineOpType
import ru.zenrovia.clouddrive.sync.OfflineQueue

/*
 * Обработчики выбора файлов и папки для выгрузки на экране «Файлы»
 * (FilesScreenKtExternalSyntheticLambda4/5 и 14/15/16 — файлы, 40 — дерево папки).
 * Слоты лямбд (MutableState<*>) соответствуют состояниям экрана так:
 *   itemsState = folders, pathState = files, loadingState = loading, errorState = statusText,
 *   selectionState = selectionMode, renameState = selectedFolderIds, deleteState = selectedFileIds,
 *   moveState = usedBytes, shareState = quotaBytes, dialogState = showUploadIssues,
 *   sortState = busy, queryState = transferVisible, messageState = dedupText,
 *   uploadState = transferJob, resultState = transferIsDownload, pickerState = showAddSheet;
 *   progressState = progress, uploadCountState = openUploadIssueCount, showHidden = enrolled,
 *   folderId = parentId.
 * Обновление списка — refresh(...) экрана «Файлы» (14 параметров, как у finishUpload).
 */

/** Выбранные файлы (без шторки): каждый ставится в очередь и выгружается по порядку. */
@Suppress("UNCHECKED_CAST")
internal fun onFilesPickedInScope(
    scope: CoroutineScope, itemsState: MutableState<*>, pathState: MutableState<*>, loadingState: MutableState<*>,
    errorState: MutableState<*>, selectionState: MutableState<*>, context: Context, prefs: SecurePrefs,
    progressState: MutableIntState, showHidden: Boolean, renameState: MutableState<*>, deleteState: MutableState<*>,
    moveState: MutableState<*>, shareState: MutableState<*>, dialogState: MutableState<*>, sortState: MutableState<*>,
    queryState: MutableState<*>, messageState: MutableState<*>, folderId: Int?, uploadState: MutableState<*>,
    uploadCountState: MutableIntState, resultState: MutableState<*>, files: List<*>,
): Any? {
    val uris = files.filterIsInstance<Uri>()
    if (uris.isEmpty()) return null
    val busy = sortState as MutableState<Boolean>
    val transferVisible = queryState as MutableState<Boolean>
    val transferJob = uploadState as MutableState<Job?>
    val statusText = errorState as MutableState<String>
    (resultState as MutableState<Boolean>).value = false
    busy.value = true
    transferVisible.value = true
    progressState.intValue = 0
    transferJob.value = scope.launch {
        for (uri in uris) {
            val display = uriDisplayName(context, uri)
            // finishUpload releases the transfer state after each file, so it is taken again.
            busy.value = true
            transferVisible.value = true
            transferJob.value = coroutineContext[Job]
            statusText.value = "Выгрузка: $display"
            val op = OfflineQueue.enqueue(
                prefs, OfflineOpType.UPLOAD, display, "Загрузка в папку", OfflineOpStatus.PENDING, 0,
                JSONObject().put("uri", uri.toString()).also { b -> folderId?.let { b.put("parent_id", it) } },
            )
            finishUpload(
                prefs, op, context, display, folderId, uri,
                messageState as MutableState<String>, progressState, statusText, scope, showHidden,
                itemsState as MutableState<List<TreeFolder>>, pathState as MutableState<List<TreeFile>>,
                moveState as MutableState<Long>, shareState as MutableState<Long>,
                renameState as MutableState<Set<Int>>, deleteState as MutableState<Set<Int>>,
                selectionState as MutableState<Boolean>, loadingState as MutableState<Boolean>,
                uploadCountState, dialogState as MutableState<Boolean>, busy, transferVisible, transferJob,
                ::refresh, ::showError, ::syncUploadIssueCount,
            )
        }
    }
    return null
}

/** То же из шторки «Добавить»: шторка закрывается, затем файлы выгружаются. */
@Suppress("UNCHECKED_CAST")
internal fun onFilesPicked(
    pickerState: MutableState<*>, scope: CoroutineScope, itemsState: MutableState<*>, pathState: MutableState<*>,
    loadingState: MutableState<*>, errorState: MutableState<*>, selectionState: MutableState<*>, context: Context,
    prefs: SecurePrefs, progressState: MutableIntState, showHidden: Boolean, renameState: MutableState<*>,
    deleteState: MutableState<*>, moveState: MutableState<*>, shareState: MutableState<*>, dialogState: MutableState<*>,
    sortState: MutableState<*>, queryState: MutableState<*>, messageState: MutableState<*>, folderId: Int?,
    uploadState: MutableState<*>, uploadCountState: MutableIntState, resultState: MutableState<*>, files: List<*>,
): Any? {
    (pickerState as MutableState<Boolean>).value = false
    return onFilesPickedInScope(
        scope, itemsState, pathState, loadingState, errorState, selectionState, context, prefs, progressState,
        showHidden, renameState, deleteState, moveState, shareState, dialogState, sortState, queryState,
        messageState, folderId, uploadState, uploadCountState, resultState, files,
    )
}

/** Выбранная папка устройства (дерево SAF) выгружается целиком в текущую папку. */
@Suppress("UNCHECKED_CAST")
internal fun onUriPicked(
    scope: CoroutineScope, uploadState: MutableState<*>, uploadCountState: MutableIntState, itemsState: MutableState<*>,
    pathState: MutableState<*>, loadingState: MutableState<*>, errorState: MutableState<*>, selectionState: MutableState<*>,
    context: Context, folderId: Int?, prefs: SecurePrefs, progressState: MutableIntState, showHidden: Boolean,
    renameState: MutableState<*>, deleteState: MutableState<*>, moveState: MutableState<*>, shareState: MutableState<*>,
    dialogState: MutableState<*>, sortState: MutableState<*>, queryState: MutableState<*>, messageState: MutableState<*>,
    resultState: MutableState<*>, pickerState: MutableState<*>, uri: Uri,
): Any? {
    val busy = sortState as MutableState<Boolean>
    val transferVisible = queryState as MutableState<Boolean>
    val transferJob = uploadState as MutableState<Job?>
    val statusText = errorState as MutableState<String>
    val dedupText = messageState as MutableState<String>
    val showUploadIssues = dialogState as MutableState<Boolean>
    (pickerState as MutableState<Boolean>).value = false
    (resultState as MutableState<Boolean>).value = false
    busy.value = true
    transferVisible.value = true
    progressState.intValue = 0
    transferJob.value = scope.launch {
        val savedBytes = Ref.LongRef()
        val linkedCount = Ref.IntRef()
        try {
            withContext(Dispatchers.IO) {
                UploadFolderTreeJob(
                    context, uri, folderId, prefs, statusText, uploadCountState, progressState,
                    savedBytes, linkedCount, scope, dedupText,
                ).run()
            }
            if (linkedCount.element > 0 || savedBytes.element > 0) {
                dedupText.value = "Без передачи: ${linkedCount.element} · сэкономлено ${MeApiClient.formatBytes(savedBytes.element)}"
            }
            refresh(
                showHidden, scope, itemsState as MutableState<List<TreeFolder>>, pathState as MutableState<List<TreeFile>>,
                moveState as MutableState<Long>, shareState as MutableState<Long>, renameState as MutableState<Set<Int>>,
                deleteState as MutableState<Set<Int>>, selectionState as MutableState<Boolean>, statusText,
                loadingState as MutableState<Boolean>, prefs, folderId, context,
            )
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) {
                statusText.value = "Загрузка отменена"
                throw e
            }
            showError(context, statusText, "Ошибка загрузки папки", e)
        } finally {
            busy.value = false
            progressState.intValue = 0
            transferVisible.value = false
            transferJob.value = null
            syncUploadIssueCount(uploadCountState)
            if (uploadCountState.intValue > 0) showUploadIssues.value = true
        }
    }
    return null
}

private fun uriDisplayName(context: Context, uri: Uri): String = try {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
        val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (c.moveToFirst() && col >= 0) c.getString(col) else null
    }
} catch (e: Exception) {
    null
} ?: uri.lastPathSegment ?: "файл"
