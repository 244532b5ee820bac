package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the picked files, together with the captured screen state, on to the screen's handler.
class FilesPickedAction(
    val showAddSheet: MutableState<*>,
    val scope: CoroutineScope,
    val folders: MutableState<*>,
    val files: MutableState<*>,
    val loading: MutableState<*>,
    val statusText: MutableState<*>,
    val selectionMode: MutableState<*>,
    val context: Context,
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
    val parentId: Int?,
    val transferJob: MutableState<*>,
    val openUploadIssueCount: MutableIntState,
    val transferIsDownload: MutableState<*>
) : (List<*>) -> Any? {

    /**
     * The list is handed on unchanged, even when empty. Nothing here filters it or checks the
     * element type, so onFilesPicked has to cope with whatever arrives.
     */
    override fun invoke(pickedFiles: List<*>): Any? {
        // Most arguments share the type MutableState<*>, so swapping two still compiles. The order
        // must match onFilesPicked, with the list last. enrolled and parentId keep their
        // construction-time values, while the state holders give current ones.
        return onFilesPicked(showAddSheet, scope, folders, files, loading, statusText, selectionMode, context, prefs, progress, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues, busy, transferVisible, dedupText, parentId, transferJob, openUploadIssueCount, transferIsDownload, pickedFiles)
    }
}

/** То же из шторки «Добавить»: шторка закрывается, затем файлы выгружаются. */
@Suppress("UNCHECKED_CAST")
internal fun onFilesPicked(
    showAddSheet: MutableState<*>, scope: CoroutineScope, folders: MutableState<*>, files: MutableState<*>,
    loading: MutableState<*>, statusText: MutableState<*>, selectionMode: MutableState<*>, context: Context,
    prefs: SecurePrefs, progress: MutableIntState, enrolled: Boolean, selectedFolderIds: MutableState<*>,
    selectedFileIds: MutableState<*>, usedBytes: MutableState<*>, quotaBytes: MutableState<*>,
    showUploadIssues: MutableState<*>, busy: MutableState<*>, transferVisible: MutableState<*>,
    dedupText: MutableState<*>, parentId: Int?, transferJob: MutableState<*>, openUploadIssueCount: MutableIntState,
    transferIsDownload: MutableState<*>, pickedFiles: List<*>,
): Any? {
    (showAddSheet as MutableState<Boolean>).value = false
    return onFilesPickedInScope(
        scope, folders, files, loading, statusText, selectionMode, context, prefs, progress,
        enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues, busy, transferVisible,
        dedupText, parentId, transferJob, openUploadIssueCount, transferIsDownload, pickedFiles,
    )
}
