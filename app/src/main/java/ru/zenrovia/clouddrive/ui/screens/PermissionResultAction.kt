package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the permission result, together with the captured screen state, on to the screen's handler.
class PermissionResultAction(
    val name: String,
    val uploadState: MutableState<*>,
    val uploadCountState: MutableIntState,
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
    val resultState: MutableState<*>,
    val pickerState: MutableState<*>
) : (Boolean) -> Any? {

    /**
     * A false result is forwarded just like true. Deciding what a denial means is left to
     * onPermissionResult.
     */
    override fun invoke(granted: Boolean): Any? {
        // name leads and pickerState comes just before the flag, unlike the file-list variants.
        // Most arguments are MutableState<*>, so a wrong order still compiles. name, showHidden
        // and folderId are fixed at construction.
        return onPermissionResult(name, uploadState, uploadCountState, scope, itemsState, pathState, loadingState, errorState, selectionState, context, prefs, progressState, showHidden, renameState, deleteState, moveState, shareState, dialogState, sortState, queryState, messageState, folderId, resultState, pickerState, granted)
    }
}

/**
 * Ответ на запрос разрешения перед выгрузкой папки, чей Uri в строке [name]: отказ выгрузку не
 * останавливает (лишь без уведомлений о ходе), она идёт, как после выбора папки (onUriPicked).
 */
internal fun onPermissionResult(
    name: String, uploadState: MutableState<*>, uploadCountState: MutableIntState, scope: CoroutineScope,
    itemsState: MutableState<*>, pathState: MutableState<*>, loadingState: MutableState<*>, errorState: MutableState<*>,
    selectionState: MutableState<*>, context: Context, prefs: SecurePrefs, progressState: MutableIntState,
    showHidden: Boolean, renameState: MutableState<*>, deleteState: MutableState<*>, moveState: MutableState<*>,
    shareState: MutableState<*>, dialogState: MutableState<*>, sortState: MutableState<*>, queryState: MutableState<*>,
    messageState: MutableState<*>, folderId: Int?, resultState: MutableState<*>, pickerState: MutableState<*>,
    granted: Boolean,
): Any? = onUriPicked(
    scope, uploadState, uploadCountState, itemsState, pathState, loadingState, errorState, selectionState, context,
    folderId, prefs, progressState, showHidden, renameState, deleteState, moveState, shareState, dialogState,
    sortState, queryState, messageState, resultState, pickerState, Uri.parse(name),
)
