package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the selected files, together with the captured screen state, on to the screen's handler.
class FilesSelectedInScopeAction(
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
     * Unlike the picker-aware variants, no picker state is captured or passed. The list is handed
     * on unchanged, even when empty.
     */
    override fun invoke(pickedFiles: List<*>): Any? {
        // Most arguments are MutableState<*>, so a wrong order still compiles. The order must
        // match onFilesPickedInScope, with the list last. enrolled and parentId are fixed at
        // construction, while the holders give current values.
        return onFilesPickedInScope(scope, folders, files, loading, statusText, selectionMode, context, prefs, progress, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues, busy, transferVisible, dedupText, parentId, transferJob, openUploadIssueCount, transferIsDownload, pickedFiles)
    }
}
