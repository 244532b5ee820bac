package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the picked Uri, together with the captured screen state, on to the screen's handler.
class FilesScreenKtExternalSyntheticLambda40(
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
