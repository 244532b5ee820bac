/*
 * Draws one row of a lazy list of resources by looking up the resource at the given index and
 * passing it to FileRow. All screen state arrives as shared MutableState holders. The click,
 * long-click and menu handlers built here therefore write into the same selection, navigation,
 * preview and transfer state that the rest of the screen reads. Handlers are remembered per row,
 * so recomposition reuses them until their keys change.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Lambda
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.FileRow

/**
 * Fields hold the state objects rather than their values, so handlers created from them reach
 * state that is shared across the screen.
 */
internal class ItemsContentLambda(
    private val items: List<BrowserResource>,
    private val selecting: Boolean,
    private val scope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val selectedFolderIds: MutableState<Set<Int>>,
    private val selectedFileIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val crumbs: MutableState<List<Crumb>>,
    private val busy: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val previewTarget: MutableState<BrowserResource?>,
    private val previewLoading: MutableState<Boolean>,
    private val previewError: MutableState<String?>,
    private val previewContent: MutableState<PreviewContent?>,
    private val previewChromeVisible: MutableState<Boolean>,
    private val previewScale: MutableFloatState,
    private val previewOffsetX: MutableFloatState,
    private val previewOffsetY: MutableFloatState,
    private val progress: MutableIntState,
    private val transferVisible: MutableState<Boolean>,
    private val transferIsDownload: MutableState<Boolean>,
    private val transferJob: MutableState<Job?>,
    private val sheetResource: MutableState<BrowserResource?>,
) : Lambda<Unit>(4) {
    /**
     * Uses remember, so it must run inside composition; an index outside items makes the list
     * lookup throw.
     */
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val resource = items[index]
        val name = resource.name
        val title = folderMeta(resource)
        val shared = resource.hasShares
        val favorite = resource.isFavorite
        // Reading .value here makes the row recompose when the selected folder set changes.
        val selected = selectedFolderIds.value.contains(resource.id)
        // Toggling selection mode or binding a different resource rebuilds the action; the state
        // holders are not keys, so a remembered action keeps the holders it was first given.
        val clickAction = remember(
            selecting,
            scope,
            securePrefs,
            context,
            resource
        ) {
            ItemClickAction(
                resource,
                selecting,
                selectedFolderIds,
                selectedFileIds,
                selectionMode,
                crumbs,
                scope,
                busy,
                statusText,
                securePrefs,
                context,
                previewTarget,
                previewLoading,
                previewError,
                previewContent,
                previewChromeVisible,
                previewScale,
                previewOffsetX,
                previewOffsetY,
                progress,
                transferVisible,
                transferIsDownload,
                transferJob
            )
        }
        // Keyed only on selecting and resource, so it survives changes to scope or context.
        val longClickAction = remember(
            selecting,
            resource
        ) {
            ItemLongClickAction(
                resource,
                selecting,
                selectionMode,
                selectedFolderIds,
                selectedFileIds
            )
        }
        // Not remembered, so a new menu object is created each time the row recomposes.
        val menuContent = FileRowTrailingContent(
            selecting,
            resource,
            selectedFolderIds,
            sheetResource
        )
        // Arguments are positional and must follow FileRow's parameter order. Folder rows pass no
        // MIME type and no file id.
        FileRow(
            name,
            title,
            shared,
            resource.isFolder,
            resource.mimeType,
            if (resource.isFolder) null else resource.id,
            selected,
            favorite,
            clickAction,
            longClickAction,
            { with(menuContent) { invoke() } }
        )
    }
}
