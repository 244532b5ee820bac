package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the selected files, together with the captured screen state, on to the screen's handler.
class FilesSelectedInScopeAction(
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
     * Unlike the picker-aware variants, no picker state is captured or passed. The list is handed
     * on unchanged, even when empty.
     */
    override fun invoke(files: List<*>): Any? {
        // Most arguments are MutableState<*>, so a wrong order still compiles. The order must
        // match onFilesPickedInScope, with the list last. showHidden and folderId are fixed at
        // construction, while the holders give current values.
        return onFilesPickedInScope(scope, itemsState, pathState, loadingState, errorState, selectionState, context, prefs, progressState, showHidden, renameState, deleteState, moveState, shareState, dialogState, sortState, queryState, messageState, folderId, uploadState, uploadCountState, resultState, files)
    }
}
