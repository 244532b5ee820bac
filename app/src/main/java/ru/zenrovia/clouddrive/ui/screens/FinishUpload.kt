/*
 * Runs one upload of a content URI for a queued offline operation on the IO dispatcher. It feeds
 * byte progress and phase labels into Compose state and the transfer notification. On success it
 * marks the queue entry done, shows a dedup note or a plain confirmation, and reloads the current
 * folder through the refresh callback. On failure it marks the entry failed and records an upload
 * issue. Cancellation is marked in the queue and then rethrown.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFile
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.OfflineOp
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineQueue
import ru.zenrovia.clouddrive.sync.SyncNotifier
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

/**
 * Uploads the picked file, reports progress through the notification and the screen state,
 * and always resets the transfer state afterwards. [refresh], [showError] and
 * [syncUploadIssueCount] are the screen's own helpers.
 */
suspend fun finishUpload(
    securePrefs: SecurePrefs,
    op: OfflineOp,
    context: Context,
    display: String,
    parentId: Int?,
    uri: Uri,
    dedupText: androidx.compose.runtime.MutableState<String>,
    progress: androidx.compose.runtime.MutableIntState,
    statusText: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    enrolled: Boolean,
    folders: androidx.compose.runtime.MutableState<List<TreeFolder>>,
    files: androidx.compose.runtime.MutableState<List<TreeFile>>,
    usedBytes: androidx.compose.runtime.MutableState<Long>,
    quotaBytes: androidx.compose.runtime.MutableState<Long>,
    selectedFolderIds: androidx.compose.runtime.MutableState<Set<Int>>,
    selectedFileIds: androidx.compose.runtime.MutableState<Set<Int>>,
    selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    openUploadIssueCount: androidx.compose.runtime.MutableIntState,
    showUploadIssues: androidx.compose.runtime.MutableState<Boolean>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    transferVisible: androidx.compose.runtime.MutableState<Boolean>,
    transferJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    refresh: (
        Boolean, CoroutineScope, MutableState<List<TreeFolder>>, MutableState<List<TreeFile>>,
        MutableState<Long>, MutableState<Long>, MutableState<Set<Int>>, MutableState<Set<Int>>,
        MutableState<Boolean>, MutableState<String>, MutableState<Boolean>, SecurePrefs, Int?, Context,
    ) -> Unit,
    showError: (Context, MutableState<String>, String, Throwable) -> Unit,
    syncUploadIssueCount: (MutableIntState) -> Unit,
) {
    // Clears any dedup message left from a previous upload before this one starts reporting.
    dedupText.value = ""
    try {
        // The network call and every notification update run on the IO dispatcher; only the
        // returned JSON comes back to the caller's context.
        val json = withContext(Dispatchers.IO) {
            // Puts the notification up at 0% before the first progress callback arrives.
            SyncNotifier.showTransferProgress(
                context,
                "Выгрузка: $display",
                "Выгрузка…",
                0,
            )
            MeApiClient.uploadUri(
                context,
                securePrefs,
                uri,
                parentId,
                { p ->
                    progress.intValue = p
                    // The same percentage drives both the screen's progress state and the
                    // notification bar.
                    SyncNotifier.showTransferProgress(
                        context,
                        "Выгрузка: $display",
                        "Выгрузка · $p%",
                        p,
                    )
                },
                { phase ->
                    val label = when {
                        // Any phase starting with "paused" maps to a pause label; an unknown
                        // paused reason falls back to the no-network label.
                        phase.startsWith("paused") -> when (phase) {
                            "paused_wifi" -> "Ожидание Wi‑Fi…"
                            "paused_metered" -> "Лимитная сеть — пауза"
                            else -> "Нет сети — пауза"
                        }
                        phase == "hashing" -> "Хэширование…"
                        phase == "checking" -> "Проверка блоков…"
                        phase == "processing" -> "Проверка хэша / обработка"
                        phase == "assembling" -> "Сборка на сервере…"
                        else -> "Выгрузка…"
                    }
                    statusText.value = label
                    // Processing and paused phases pass 100 with the last flag set. Other phases
                    // keep the last byte percentage, so a value of 42 stays 42 during "checking".
                    SyncNotifier.showTransferProgress(
                        context,
                        "Выгрузка: $display",
                        label,
                        if (phase == "processing" || phase.startsWith("paused")) 100 else progress.intValue,
                        phase == "processing" || phase.startsWith("paused"),
                    )
                },
                { dedup ->
                    scope.launch {
                        // Dedup reports are launched on the screen scope, so showDedupMessage runs
                        // outside the IO block.
                        showDedupMessage(dedup, dedupText)
                    }
                },
            )
        }
        // Reads data.dedup from the response. A missing object gives buildDedupMessage null, and a
        // null note selects the plain toast below.
        val dedupNote = buildDedupMessage(json.optJSONObject("data")?.optJSONObject("dedup"))
        OfflineQueue.mark(securePrefs, op.id, OfflineOpStatus.DONE, "Загружено")
        SyncNotifier.showTransferDone(context, "Выгрузка: $display", true, "Готово")
        if (dedupNote != null) {
            Toast.makeText(context, dedupNote, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Файл загружен", Toast.LENGTH_SHORT).show()
        }
        // Reloads the folder that received the file, using the same parentId.
        refresh(
            enrolled, scope, folders, files, usedBytes, quotaBytes, selectedFolderIds,
            selectedFileIds, selectionMode, statusText, loading, securePrefs, parentId, context,
        )
    } catch (e: CancellationException) {
        // This clause comes before the generic Exception handler because CancellationException is
        // itself an Exception. The entry is marked failed, but no upload issue is recorded.
        OfflineQueue.mark(securePrefs, op.id, OfflineOpStatus.FAILED, "Отменено")
        SyncNotifier.cancelTransfer(context)
        statusText.value = "Загрузка отменена"
        // Rethrown so the caller's coroutine still ends cancelled; the finally block runs either
        // way.
        throw e
    } catch (e: Exception) {
        // The same friendly text goes to the queue entry and to the failure notification.
        val friendly = uiMessage(e)
        OfflineQueue.mark(securePrefs, op.id, OfflineOpStatus.FAILED, friendly)
        SyncNotifier.showTransferDone(context, "Выгрузка: $display", false, friendly)
        // Stores the file's name, target folder, URI and size so the failed upload can be listed
        // later.
        UploadIssuesStore.record(
            display,
            parentId,
            uri.toString(),
            uriSizeBytes(context, uri),
            e,
        )
        // Updates the badge right away so the issues panel opened on the next line shows this
        // failure.
        syncUploadIssueCount(openUploadIssueCount)
        showUploadIssues.value = true
        showError(context, statusText, "Ошибка загрузки", e)
    } finally {
        busy.value = false
        progress.intValue = 0
        dedupText.value = ""
        transferVisible.value = false
        transferJob.value = null
        // Recounted on every outcome. The panel opens whenever any open issue remains, even after
        // a successful upload.
        syncUploadIssueCount(openUploadIssueCount)
        if (UploadIssuesStore.openIssues().isNotEmpty()) {
            showUploadIssues.value = true
        }
    }
}
