package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

// Passes the chosen menu index for a resource, together with the captured screen state, on to the screen's handler.
internal class ResourceMenuAction(
    val resource: BrowserResource,
    val sheetResource: MutableState<*>,
    val context: Context,
    val scope: CoroutineScope,
    val folders: MutableState<*>,
    val loading: MutableState<*>,
    val prefs: SecurePrefs,
    val enrolled: Boolean,
    val statusText: MutableState<*>,
    val renameTarget: MutableState<*>,
    val deleteTargets: MutableState<*>,
    val moveTargets: MutableState<*>,
    val shareTarget: MutableState<*>,
    val infoTarget: MutableState<*>,
    val renameDraft: MutableState<*>,
    val crumbs: MutableState<*>,
    val parentId: Int?
) : (Int) -> Any? {

    /**
     * index is forwarded without any range check, so onResourceMenuItemSelected must handle values
     * outside its menu.
     */
    override fun invoke(index: Int): Any? {
        // resource is fixed when this object is built, so the choice applies to that resource even
        // if the list has since changed. Same-typed state arguments mean a reordering still
        // compiles.
        return onResourceMenuItemSelected(resource, sheetResource, context, scope, folders, loading, prefs, enrolled, statusText, renameTarget, deleteTargets, moveTargets, shareTarget, infoTarget, renameDraft, crumbs, parentId, index)
    }
}

/*
 * Пункты меню ресурса по номеру; остальные пункты листа (открыть, избранное, ссылка, доступ,
 * сведения, версии, ZIP) идут через свои шаги.
 */
internal const val RESOURCE_MENU_RENAME = 0
internal const val RESOURCE_MENU_MOVE = 1
internal const val RESOURCE_MENU_DELETE = 2

/** Лист закрывается, затем открывается диалог выбранного пункта для [resource]. */
@Suppress("UNCHECKED_CAST")
internal fun onResourceMenuItemSelected(
    resource: BrowserResource, sheetResource: MutableState<*>, context: Context, scope: CoroutineScope,
    folders: MutableState<*>, loading: MutableState<*>, prefs: SecurePrefs, enrolled: Boolean,
    statusText: MutableState<*>, renameTarget: MutableState<*>, deleteTargets: MutableState<*>,
    moveTargets: MutableState<*>, shareTarget: MutableState<*>, infoTarget: MutableState<*>,
    renameDraft: MutableState<*>, crumbs: MutableState<*>, parentId: Int?, index: Int,
): Any? {
    (sheetResource as MutableState<BrowserResource?>).value = null
    when (index) {
        RESOURCE_MENU_RENAME -> {
            (renameDraft as MutableState<String>).value = resource.name
            (renameTarget as MutableState<BrowserResource?>).value = resource
        }
        RESOURCE_MENU_MOVE -> (moveTargets as MutableState<List<BrowserResource>>).value = listOf(resource)
        RESOURCE_MENU_DELETE -> (deleteTargets as MutableState<List<BrowserResource>>).value = listOf(resource)
    }
    return null
}
