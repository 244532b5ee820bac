/*
 * Receives a loaded folder listing, or null when loading failed, and passes it with all the
 * captured screen state to handleFilesList. That function clears the loading flag, then either
 * sets an error message or splits the result into folders and files. Of the state it is given,
 * handleFilesList writes only isLoading, errorMessage, folders and files; the other parameters are
 * passed through unused.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Callback that receives a loaded list and hands it, together with the captured screen state, to handleFilesList.
internal class FilesListCallback(private val scope: CoroutineScope, private val files: MutableState<List<BrowserResource>>, private val folders: MutableState<List<BrowserResource>>, private val currentPath: MutableState<String>, private val errorMessage: MutableState<String>, private val isLoading: MutableState<Boolean>, private val context: Context, private val securePrefs: SecurePrefs, private val page: MutableIntState, private val hasMore: Boolean, private val searchQuery: MutableState<String>, private val sortOrder: MutableState<SortOrder>, private val selectedItems: MutableState<Set<BrowserResource>>, private val showDialog: MutableState<Boolean>, private val dialogTarget: MutableState<BrowserResource?>, private val renameText: MutableState<String>, private val shareTarget: MutableState<BrowserResource?>, private val shareEmail: MutableState<String>, private val folderId: Int?, private val pendingAction: MutableState<PendingUserAction?>, private val scrollIndex: MutableIntState, private val expanded: MutableState<Set<Int>>) : Function1<List<BrowserResource>?, Unit> {
    /**
     * Delegates unchanged, with the received list as the last argument, so the constructor's
     * argument order must match handleFilesList's parameter order.
     */
    override fun invoke(result: List<BrowserResource>?) {
        handleFilesList(scope, files, folders, currentPath, errorMessage, isLoading, context, securePrefs, page, hasMore, searchQuery, sortOrder, selectedItems, showDialog, dialogTarget, renameText, shareTarget, shareEmail, folderId, pendingAction, scrollIndex, expanded, result)
    }
}

/** Порядок списка; вызывающие называют только тип. */
internal enum class SortOrder

/** Действие пользователя, ждущее загрузки списка; вызывающие называют только тип. */
internal interface PendingUserAction

/** Загруженный список раскладывается на папки и файлы; null — загрузка не удалась. */
internal fun handleFilesList(
    scope: CoroutineScope, files: MutableState<List<BrowserResource>>, folders: MutableState<List<BrowserResource>>,
    currentPath: MutableState<String>, errorMessage: MutableState<String>, isLoading: MutableState<Boolean>,
    context: Context, securePrefs: SecurePrefs, page: MutableIntState, hasMore: Boolean,
    searchQuery: MutableState<String>, sortOrder: MutableState<SortOrder>, selectedItems: MutableState<Set<BrowserResource>>,
    showDialog: MutableState<Boolean>, dialogTarget: MutableState<BrowserResource?>, renameText: MutableState<String>,
    shareTarget: MutableState<BrowserResource?>, shareEmail: MutableState<String>, folderId: Int?,
    pendingAction: MutableState<PendingUserAction?>, scrollIndex: MutableIntState, expanded: MutableState<Set<Int>>,
    result: List<BrowserResource>?,
) {
    // Cleared before the null check so the loading indicator stops on both success and failure.
    isLoading.value = false
    if (result == null) {
        // On failure folders and files keep their previous values, so the last listing stays
        // visible next to the error.
        errorMessage.value = "Ошибка загрузки папки"
        return
    }
    // Reset so that an earlier failure message disappears after a successful reload.
    errorMessage.value = ""
    // Example: [folder A, file b.txt, folder C] gives folders [A, C] and files [b.txt] in their
    // original order; an empty list gives two empty lists.
    folders.value = result.filter { it.isFolder }
    files.value = result.filterNot { it.isFolder }
}
