package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the picked Uri for a stored key, together with the captured screen state, on to the screen's handler.
class FolderTreePickedForKeyAction(
    val prefs: SecurePrefs,
    val key: String,
    val scope: CoroutineScope,
    val transferJob: MutableState<*>,
    val openUploadIssueCount: MutableIntState,
    val folders: MutableState<*>,
    val files: MutableState<*>,
    val loading: MutableState<*>,
    val statusText: MutableState<*>,
    val parentId: Int?,
    val context: Context,
    val selectionMode: MutableState<*>,
    val enrolled: Boolean,
    val selectedFolderIds: MutableState<*>,
    val selectedFileIds: MutableState<*>,
    val usedBytes: MutableState<*>,
    val quotaBytes: MutableState<*>,
    val showUploadIssues: MutableState<*>,
    val busy: MutableState<*>,
    val transferVisible: MutableState<*>,
    val dedupText: MutableState<*>,
    val progress: MutableIntState,
    val transferIsDownload: MutableState<*>,
    val showAddSheet: MutableState<*>
) : (Uri) -> Any? {

    /**
     * key is fixed at construction, so every Uri delivered here is paired with that same key.
     */
    override fun invoke(uri: Uri): Any? {
        // The order must match onUriPickedForKey, with prefs and key first and uri last. Most
        // arguments are MutableState<*>, so swapping two still compiles. enrolled and parentId
        // keep their construction-time values.
        return onUriPickedForKey(prefs, key, scope, transferJob, openUploadIssueCount, folders, files, loading, statusText, parentId, context, selectionMode, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues, busy, transferVisible, dedupText, progress, transferIsDownload, showAddSheet, uri)
    }
}

/** Выбранная папка устройства для ключа [key]: выгружается так же, как из onUriPicked. */
internal fun onUriPickedForKey(
    prefs: SecurePrefs, key: String, scope: CoroutineScope, transferJob: MutableState<*>,
    openUploadIssueCount: MutableIntState, folders: MutableState<*>, files: MutableState<*>, loading: MutableState<*>,
    statusText: MutableState<*>, parentId: Int?, context: Context, selectionMode: MutableState<*>, enrolled: Boolean,
    selectedFolderIds: MutableState<*>, selectedFileIds: MutableState<*>, usedBytes: MutableState<*>,
    quotaBytes: MutableState<*>, showUploadIssues: MutableState<*>, busy: MutableState<*>,
    transferVisible: MutableState<*>, dedupText: MutableState<*>, progress: MutableIntState,
    transferIsDownload: MutableState<*>, showAddSheet: MutableState<*>, uri: Uri,
): Any? = onUriPicked(
    scope, transferJob, openUploadIssueCount, folders, files, loading, statusText, selectionMode, context,
    parentId, prefs, progress, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues,
    busy, transferVisible, dedupText, transferIsDownload, showAddSheet, uri,
)
