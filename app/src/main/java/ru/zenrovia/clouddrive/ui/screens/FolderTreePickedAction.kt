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
    val uploadState: MutableState<*>,
    val uploadCountState: MutableIntState,
    val itemsState: MutableState<*>,
    val pathState: MutableState<*>,
    val loadingState: MutableState<*>,
    val errorState: MutableState<*>,
    val selectionState: MutableState<*>,
    val context: Context,
    val folderId: Int?,
    val prefs: SecurePrefs,
    val progressState: MutableIntState,
    val showHidden: Boolean,
    val renameState: MutableState<*>,
    val deleteState: MutableState<*>,
    val moveState: MutableState<*>,
    val shareState: MutableState<*>,
    val dialogState: MutableState<*>,
    val sortState: MutableState<*>,
    val queryState: MutableState<*>,
    val messageState: MutableState<*>,
    val resultState: MutableState<*>,
    val pickerState: MutableState<*>
) : (Uri) -> Any? {

    /**
     * The Uri is forwarded as received. Nothing here inspects or validates it before onUriPicked
     * sees it.
     */
    override fun invoke(uri: Uri): Any? {
        // Here folderId sits between context and prefs rather than near the end, so the order must
        // follow onUriPicked exactly. Same-typed MutableState<*> arguments mean a mistake still
        // compiles. showHidden and folderId are fixed at construction.
        return onUriPicked(scope, uploadState, uploadCountState, itemsState, pathState, loadingState, errorState, selectionState, context, folderId, prefs, progressState, showHidden, renameState, deleteState, moveState, shareState, dialogState, sortState, queryState, messageState, resultState, pickerState, uri)
    }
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
