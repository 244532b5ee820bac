package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the picked files, together with the captured screen state, on to the screen's handler.
class FilesPickedAction(
    val pickerState: MutableState<*>,
    val scope: CoroutineScope,
    val itemsState: MutableState<*>,
    val pathState: MutableState<*>,
    val loadingState: MutableState<*>,
    val errorState: MutableState<*>,
    val selectionState: MutableState<*>,
    val context: Context,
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
    val folderId: Int?,
    val uploadState: MutableState<*>,
    val uploadCountState: MutableIntState,
    val resultState: MutableState<*>
) : (List<*>) -> Any? {

    /**
     * The list is handed on unchanged, even when empty. Nothing here filters it or checks the
     * element type, so onFilesPicked has to cope with whatever arrives.
     */
    override fun invoke(files: List<*>): Any? {
        // Most arguments share the type MutableState<*>, so swapping two still compiles. The order
        // must match onFilesPicked, with the list last. showHidden and folderId keep their
        // construction-time values, while the state holders give current ones.
        return onFilesPicked(pickerState, scope, itemsState, pathState, loadingState, errorState, selectionState, context, prefs, progressState, showHidden, renameState, deleteState, moveState, shareState, dialogState, sortState, queryState, messageState, folderId, uploadState, uploadCountState, resultState, files)
    }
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
