package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the chosen files, together with the captured screen state, on to the screen's handler.
class FilesChosenAction(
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
        // must match onFilesPicked, with the list last. enrolled and parentId are fixed when
        // this object is built, while the state holders are read current.
        return onFilesPicked(showAddSheet, scope, folders, files, loading, statusText, selectionMode, context, prefs, progress, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues, busy, transferVisible, dedupText, parentId, transferJob, openUploadIssueCount, transferIsDownload, pickedFiles)
    }
}
