/*
 * Uploads a picked device folder tree into the current folder and keeps the screen's shared state
 * in step with it. FolderTreePickedAction captures the screen's state holders and hands each Uri
 * to onUriPicked. onUriPicked casts the untyped holders, switches the UI into its upload state and
 * launches a coroutine whose Job is stored in transferJob. That coroutine runs UploadFolderTreeJob
 * on the IO dispatcher, reports any saved transfer and refreshes the listing. Whatever the
 * outcome, its finally block resets the transfer state and checks for upload issues.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFile
import ru.zenrovia.clouddrive.api.TreeFolder

// Passes the picked Uri, together with the captured screen state, on to the screen's handler.
class FolderTreePickedAction(
    val scope: CoroutineScope,
    val transferJob: MutableState<*>,
    val openUploadIssueCount: MutableIntState,
    val folders: MutableState<*>,
    val files: MutableState<*>,
    val loading: MutableState<*>,
    val statusText: MutableState<*>,
    val selectionMode: MutableState<*>,
    val context: Context,
    val parentId: Int?,
    val prefs: SecurePrefs,
    val progress: MutableIntState,
    val enrolled: Boolean,
    val selectedFolderIds: MutableState<*>,
    val selectedFileIds: MutableState<*>,
    val usedBytes: MutableState<*>,
    val quotaBytes: MutableState<*>,
    val showUploadIssues: MutableState<*>,
    val busy: MutableState<*>,
    val transferVisible: MutableState<*>,
    val dedupText: MutableState<*>,
    val transferIsDownload: MutableState<*>,
    val showAddSheet: MutableState<*>
) : (Uri) -> Any? {

    /**
     * The Uri is forwarded as received. Nothing here inspects or validates it before onUriPicked
     * sees it.
     */
    override fun invoke(uri: Uri): Any? {
        // Here parentId sits between context and prefs rather than near the end, so the order must
        // follow onUriPicked exactly. Same-typed MutableState<*> arguments mean a mistake still
        // compiles. enrolled and parentId are fixed at construction.
        return onUriPicked(scope, transferJob, openUploadIssueCount, folders, files, loading, statusText, selectionMode, context, parentId, prefs, progress, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues, busy, transferVisible, dedupText, transferIsDownload, showAddSheet, uri)
    }
}

/** Выбранная папка устройства (дерево SAF) выгружается целиком в текущую папку. */
@Suppress("UNCHECKED_CAST")
internal fun onUriPicked(
    scope: CoroutineScope, transferJob: MutableState<*>, openUploadIssueCount: MutableIntState,
    folders: MutableState<*>, files: MutableState<*>, loading: MutableState<*>, statusText: MutableState<*>,
    selectionMode: MutableState<*>, context: Context, parentId: Int?, prefs: SecurePrefs, progress: MutableIntState,
    enrolled: Boolean, selectedFolderIds: MutableState<*>, selectedFileIds: MutableState<*>, usedBytes: MutableState<*>,
    quotaBytes: MutableState<*>, showUploadIssues: MutableState<*>, busy: MutableState<*>,
    transferVisible: MutableState<*>, dedupText: MutableState<*>, transferIsDownload: MutableState<*>,
    showAddSheet: MutableState<*>, uri: Uri,
): Any? {
    // These unchecked casts assume each holder really holds this type; a holder of another type is
    // not caught here and only fails later, when its value is read as this type.
    val busy = busy as MutableState<Boolean>
    val transferVisible = transferVisible as MutableState<Boolean>
    val transferJob = transferJob as MutableState<Job?>
    val statusText = statusText as MutableState<String>
    val dedupText = dedupText as MutableState<String>
    val showUploadIssues = showUploadIssues as MutableState<Boolean>
    (showAddSheet as MutableState<Boolean>).value = false
    (transferIsDownload as MutableState<Boolean>).value = false
    // These are set before the launch so the transfer indicator shows and busy-gated controls are
    // disabled at once, not after the coroutine is first dispatched.
    busy.value = true
    transferVisible.value = true
    progress.intValue = 0
    // Storing the Job lets other code cancel the upload through transferJob; the finally block
    // sets it back to null.
    transferJob.value = scope.launch {
        // The Ref holders are passed by reference into the job, so anything it writes to them is
        // visible here once run returns.
        val savedBytes = Ref.LongRef()
        val linkedCount = Ref.IntRef()
        try {
            withContext(Dispatchers.IO) {
                UploadFolderTreeJob(
                    context, uri, parentId, prefs, statusText, openUploadIssueCount, progress,
                    savedBytes, linkedCount, scope, dedupText,
                ).run()
            }
            // The summary is written only if something was linked or saved; with both at zero, the
            // earlier dedupText stays. For example, 3 linked and 0 bytes saved still produces a
            // line.
            if (linkedCount.element > 0 || savedBytes.element > 0) {
                dedupText.value = "Без передачи: ${linkedCount.element} · сэкономлено ${MeApiClient.formatBytes(savedBytes.element)}"
            }
            // The listing is refreshed only after a successful run; on failure or cancellation it
            // is left as it was.
            refresh(
                enrolled, scope, folders as MutableState<List<TreeFolder>>, files as MutableState<List<TreeFile>>,
                usedBytes as MutableState<Long>, quotaBytes as MutableState<Long>,
                selectedFolderIds as MutableState<Set<Int>>, selectedFileIds as MutableState<Set<Int>>,
                selectionMode as MutableState<Boolean>, statusText, loading as MutableState<Boolean>,
                prefs, parentId, context,
            )
        } catch (e: Exception) {
            // Cancellation is rethrown after the status is set, so the coroutine ends as cancelled
            // instead of being reported as a failed upload.
            if (e is kotlinx.coroutines.CancellationException) {
                statusText.value = "Загрузка отменена"
                throw e
            }
            showError(context, statusText, "Ошибка загрузки папки", e)
        } finally {
            // Runs on success, failure and cancellation alike, so busy and the transfer indicator
            // are always released and progress returns to 0.
            busy.value = false
            progress.intValue = 0
            transferVisible.value = false
            transferJob.value = null
            // The count is tested only after syncUploadIssueCount has run, and the issues view
            // opens only when it is above zero.
            syncUploadIssueCount(openUploadIssueCount)
            if (openUploadIssueCount.intValue > 0) showUploadIssues.value = true
        }
    }
    // Returns null at once; the upload continues in the launched coroutine, and its outcome shows
    // only through the state holders.
    return null
}
