package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the chosen menu index for a resource, together with the captured screen state, on to the screen's handler.
internal class ResourceMenuAction(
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

/*
 * Пункты меню ресурса по номеру. Слоты на экране «Файлы»: menuState = sheetResource,
 * renameState = renameTarget, messageState = renameDraft, moveState = moveTargets,
 * deleteState = deleteTargets; остальные пункты листа (открыть, избранное, ссылка, доступ,
 * сведения, версии, ZIP) идут через свои шаги.
 */
internal const val RESOURCE_MENU_RENAME = 0
internal const val RESOURCE_MENU_MOVE = 1
internal const val RESOURCE_MENU_DELETE = 2

/** Лист закрывается, затем открывается диалог выбранного пункта для [resource]. */
@Suppress("UNCHECKED_CAST")
internal fun onResourceMenuItemSelected(
    resource: BrowserResource, menuState: MutableState<*>, context: Context, scope: CoroutineScope,
    itemsState: MutableState<*>, loadingState: MutableState<*>, prefs: SecurePrefs, showHidden: Boolean,
    errorState: MutableState<*>, renameState: MutableState<*>, deleteState: MutableState<*>, moveState: MutableState<*>,
    shareState: MutableState<*>, dialogState: MutableState<*>, messageState: MutableState<*>, pathState: MutableState<*>,
    folderId: Int?, index: Int,
): Any? {
    (menuState as MutableState<BrowserResource?>).value = null
    when (index) {
        RESOURCE_MENU_RENAME -> {
            (messageState as MutableState<String>).value = resource.name
            (renameState as MutableState<BrowserResource?>).value = resource
        }
        RESOURCE_MENU_MOVE -> (moveState as MutableState<List<BrowserResource>>).value = listOf(resource)
        RESOURCE_MENU_DELETE -> (deleteState as MutableState<List<BrowserResource>>).value = listOf(resource)
    }
    return null
}
