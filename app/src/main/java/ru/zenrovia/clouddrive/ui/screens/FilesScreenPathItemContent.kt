/*
 * Shows the breadcrumb address bar as a lazy list item and turns its two callbacks into
 * navigation. Clicking a crumb clears the selection and cuts the crumb list. Clicking a typed path
 * hands every needed holder to navigateByPath.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class FilesScreenPathItemContent(
    private val scope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val crumbs: MutableState<List<Crumb>>,
    private val selectedFolderIds: MutableState<Set<Int>>,
    private val selectedFileIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val statusText: MutableState<String>,
) {
    @Composable
    internal fun LazyItemScope.Content() {
        // A crumb click clears the selection first and then keeps crumbs up to and including the
        // clicked index. For example, index 1 of [root, a, b] leaves [root, a].
        PathAddressBar(
            crumbs = crumbs.value,
            onCrumbClick = { idx ->
                clearSelection(selectedFolderIds, selectedFileIds, selectionMode)
                crumbs.value = crumbs.value.take(idx + 1)
            },
            onPathClick = { path ->
                navigateByPath(
                    scope,
                    busy,
                    statusText,
                    securePrefs,
                    selectedFolderIds,
                    selectedFileIds,
                    selectionMode,
                    crumbs,
                    context,
                    path,
                )
            },
        )
    }
}
