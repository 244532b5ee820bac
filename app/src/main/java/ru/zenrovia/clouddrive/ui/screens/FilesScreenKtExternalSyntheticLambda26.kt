package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the chosen menu index for a resource, together with the captured screen state, on to the screen's handler.
class FilesScreenKtExternalSyntheticLambda26(
    val resource: BrowserResource,
    val menuState: MutableState<*>,
    val context: Context,
    val scope: CoroutineScope,
    val itemsState: MutableState<*>,
    val loadingState: MutableState<*>,
    val prefs: SecurePrefs,
    val showHidden: Boolean,
    val errorState: MutableState<*>,
    val renameState: MutableState<*>,
    val deleteState: MutableState<*>,
    val moveState: MutableState<*>,
    val shareState: MutableState<*>,
    val dialogState: MutableState<*>,
    val messageState: MutableState<*>,
    val pathState: MutableState<*>,
    val folderId: Int?
) : (Int) -> Any? {

    /**
     * index is forwarded without any range check, so onResourceMenuItemSelected must handle values
     * outside its menu.
     */
    override fun invoke(index: Int): Any? {
        // resource is fixed when this object is built, so the choice applies to that resource even
        // if the list has since changed. Same-typed state arguments mean a reordering still
        // compiles.
        return onResourceMenuItemSelected(resource, menuState, context, scope, itemsState, loadingState, prefs, showHidden, errorState, renameState, deleteState, moveState, shareState, dialogState, messageState, pathState, folderId, index)
    }
}
