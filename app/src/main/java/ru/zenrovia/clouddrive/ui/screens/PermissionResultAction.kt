package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the permission result, together with the captured screen state, on to the screen's handler.
class PermissionResultAction(
    val uriString: String,
    val transferJob: MutableState<*>,
    val openUploadIssueCount: MutableIntState,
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
    val transferIsDownload: MutableState<*>,
    val showAddSheet: MutableState<*>
) : (Boolean) -> Any? {

    /**
     * A false result is forwarded just like true. Deciding what a denial means is left to
     * onPermissionResult.
     */
    override fun invoke(granted: Boolean): Any? {
        // uriString leads and showAddSheet comes just before the flag, unlike the file-list variants.
        // Most arguments are MutableState<*>, so a wrong order still compiles. uriString, enrolled
        // and parentId are fixed at construction.
        return onPermissionResult(uriString, transferJob, openUploadIssueCount, scope, folders, files, loading, statusText, selectionMode, context, prefs, progress, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues, busy, transferVisible, dedupText, parentId, transferIsDownload, showAddSheet, granted)
    }
}

/**
 * Ответ на запрос разрешения перед выгрузкой папки, чей Uri в строке [uriString]: отказ выгрузку не
 * останавливает (лишь без уведомлений о ходе), она идёт, как после выбора папки (onUriPicked).
 */
internal fun onPermissionResult(
    uriString: String, transferJob: MutableState<*>, openUploadIssueCount: MutableIntState, scope: CoroutineScope,
    folders: MutableState<*>, files: MutableState<*>, loading: MutableState<*>, statusText: MutableState<*>,
    selectionMode: MutableState<*>, context: Context, prefs: SecurePrefs, progress: MutableIntState, enrolled: Boolean,
    selectedFolderIds: MutableState<*>, selectedFileIds: MutableState<*>, usedBytes: MutableState<*>,
    quotaBytes: MutableState<*>, showUploadIssues: MutableState<*>, busy: MutableState<*>,
    transferVisible: MutableState<*>, dedupText: MutableState<*>, parentId: Int?, transferIsDownload: MutableState<*>,
    showAddSheet: MutableState<*>, granted: Boolean,
): Any? = onUriPicked(
    scope, transferJob, openUploadIssueCount, folders, files, loading, statusText, selectionMode, context,
    parentId, prefs, progress, enrolled, selectedFolderIds, selectedFileIds, usedBytes, quotaBytes, showUploadIssues,
    busy, transferVisible, dedupText, transferIsDownload, showAddSheet, Uri.parse(uriString),
)
