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
    val uploadState: MutableState<*>,
    val uploadCountState: MutableIntState,
    val itemsState: MutableState<*>,
    val pathState: MutableState<*>,
    val loadingState: MutableState<*>,
    val errorState: MutableState<*>,
    val folderId: Int?,
    val context: Context,
    val selectionState: MutableState<*>,
    val showHidden: Boolean,
    val renameState: MutableState<*>,
    val deleteState: MutableState<*>,
    val moveState: MutableState<*>,
    val shareState: MutableState<*>,
    val dialogState: MutableState<*>,
    val sortState: MutableState<*>,
    val queryState: MutableState<*>,
    val messageState: MutableState<*>,
    val progressState: MutableIntState,
    val resultState: MutableState<*>,
    val pickerState: MutableState<*>
) : (Uri) -> Any? {

    /**
     * key is fixed at construction, so every Uri delivered here is paired with that same key.
     */
    override fun invoke(uri: Uri): Any? {
        // The order must match onUriPickedForKey, with prefs and key first and uri last. Most
        // arguments are MutableState<*>, so swapping two still compiles. showHidden and folderId
        // keep their construction-time values.
        return onUriPickedForKey(prefs, key, scope, uploadState, uploadCountState, itemsState, pathState, loadingState, errorState, folderId, context, selectionState, showHidden, renameState, deleteState, moveState, shareState, dialogState, sortState, queryState, messageState, progressState, resultState, pickerState, uri)
    }
}

/** Выбранная папка устройства для ключа [key]: выгружается так же, как из onUriPicked. */
internal fun onUriPickedForKey(
    prefs: SecurePrefs, key: String, scope: CoroutineScope, uploadState: MutableState<*>,
    uploadCountState: MutableIntState, itemsState: MutableState<*>, pathState: MutableState<*>,
    loadingState: MutableState<*>, errorState: MutableState<*>, folderId: Int?, context: Context,
    selectionState: MutableState<*>, showHidden: Boolean, renameState: MutableState<*>, deleteState: MutableState<*>,
    moveState: MutableState<*>, shareState: MutableState<*>, dialogState: MutableState<*>, sortState: MutableState<*>,
    queryState: MutableState<*>, messageState: MutableState<*>, progressState: MutableIntState,
    resultState: MutableState<*>, pickerState: MutableState<*>, uri: Uri,
): Any? = onUriPicked(
    scope, uploadState, uploadCountState, itemsState, pathState, loadingState, errorState, selectionState, context,
    folderId, prefs, progressState, showHidden, renameState, deleteState, moveState, shareState, dialogState,
    sortState, queryState, messageState, resultState, pickerState, uri,
)
