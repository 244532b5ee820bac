/*
 * Renders the browser's current resources either as a scrolling list or as a three-column grid,
 * and sends each item's tap, long press and menu request to shared handlers. The composable keeps
 * no state of its own. Selection sets, breadcrumbs, preview, transfer and sheet holders all come
 * from the caller and are only read, passed on or written here. Taps and long presses go through
 * handleResourceClick and handleResourceLongClick, which put the selection set for the item's type
 * ahead of the other set. A menu request writes the resource into sheetResource directly.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.FileRow

/**
 * `selecting` is a plain value read at composition, while `selectionMode` is the holder the
 * handlers can change. Both are passed on, so a click acts on the selecting value from the last
 * recomposition.
 */
@Composable
internal fun FileBrowserList(
    listState: LazyListState,
    viewMode: String,
    currentResources: List<BrowserResource>,
    files: List<BrowserResource>,
    selecting: Boolean,
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    context: Context,
    selectedFolderIds: MutableState<Set<Int>>,
    selectedFileIds: MutableState<Set<Int>>,
    selectionMode: MutableState<Boolean>,
    crumbs: MutableState<List<Crumb>>,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    previewTarget: MutableState<BrowserResource?>,
    previewLoading: MutableState<Boolean>,
    previewError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    previewChromeVisible: MutableState<Boolean>,
    previewScale: MutableFloatState,
    previewOffsetX: MutableFloatState,
    previewOffsetY: MutableFloatState,
    progress: MutableIntState,
    transferVisible: MutableState<Boolean>,
    transferIsDownload: MutableState<Boolean>,
    transferJob: MutableState<Job?>,
    sheetResource: MutableState<BrowserResource?>,
    modifier: Modifier = Modifier
) {
    // Both view modes share one listState, but an index means different things in each. In grid
    // mode index 2 is the third row, covering resources 6 to 8. In list mode it is the third
    // resource.
    LazyColumn(
        state = listState,
        modifier = modifier
    ) {
        // Only the exact string "grid" selects the grid. Any other value, including an unknown
        // one, falls through to list mode.
        if (viewMode == "grid") {
            // Grid mode: three cells per row, short rows are padded with spacers
            items(
                items = currentResources.chunked(3),
                key = { row -> row.first().key }
            ) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // chunked(3) never yields an empty row, so row.first() in the key above always
                    // has an element. For example, 7 resources become rows of 3, 3 and 1.
                    for (resource in row) {
                        // Folder ids and file ids live in separate sets, so a folder and a file
                        // with the same numeric id never share a selection flag. The row key keeps
                        // them apart the same way by prefixing resourceType.
                        val selected = if (resource.isFolder) {
                            resource.id in selectedFolderIds.value
                        } else {
                            resource.id in selectedFileIds.value
                        }
                        // Arguments are positional here. The three lambdas are, in order, the tap
                        // handler, the long-press handler and the one that opens the item's sheet,
                        // followed by the equal-weight modifier.
                        FileGridCell(
                            resource,
                            selected,
                            selecting,
                            {
                                // Every preview and transfer holder is handed through, so whatever
                                // the tap leads to can write that state directly without going
                                // back through this composable.
                                handleResourceClick(
                                    resource, selecting, selectedFolderIds, selectedFileIds, selectionMode,
                                    crumbs, scope, busy, statusText, securePrefs, context, previewTarget,
                                    previewLoading, previewError, previewContent, previewChromeVisible,
                                    previewScale, previewOffsetX, previewOffsetY, progress, transferVisible,
                                    transferIsDownload, transferJob
                                )
                            },
                            {
                                // Only the selection holders are needed for a long press. It gets
                                // the same own-type-first ordering of the sets as a tap.
                                handleResourceLongClick(
                                    resource, selecting, selectionMode, selectedFolderIds, selectedFileIds
                                )
                            },
                            { sheetResource.value = resource },
                            Modifier.weight(1f)
                        )
                    }
                    // This pads a short last row so each cell keeps one third of the width. With 7
                    // resources, the last row holds 1 cell and gets 2 spacers.
                    repeat(3 - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        } else {
            // List mode renders `currentResources` like the grid, folders included. A row's
            // selection state is read from the set matching its type.
            items(
                items = currentResources,
                key = { resource -> resource.key },
                contentType = { "browser-resource" }
            ) { resource ->
                val selected = resource.id in (if (resource.isFolder) selectedFolderIds else selectedFileIds).value
                // The subtitle is built by folderMeta for every resource, files as well as
                // folders.
                FileRow(
                    title = resource.name,
                    subtitle = folderMeta(resource),
                    hasShares = resource.hasShares,
                    isFolder = resource.isFolder,
                    mimeType = resource.mimeType,
                    fileId = resource.id,
                    selected = selected,
                    favorite = resource.isFavorite,
                    onClick = {
                        handleResourceClick(
                            resource, selecting, selectedFolderIds, selectedFileIds, selectionMode,
                            crumbs, scope, busy, statusText, securePrefs, context, previewTarget,
                            previewLoading, previewError, previewContent, previewChromeVisible,
                            previewScale, previewOffsetX, previewOffsetY, progress, transferVisible,
                            transferIsDownload, transferJob
                        )
                    },
                    onLongClick = {
                        handleResourceLongClick(
                            resource, selecting, selectionMode, selectedFolderIds, selectedFileIds
                        )
                    },
                    trailing = {
                        if (selecting) {
                            // With onCheckedChange set to null the checkbox only shows the state
                            // and has no click handler of its own. Toggling is left to the row's
                            // onClick.
                            Checkbox(
                                checked = selected,
                                onCheckedChange = null
                            )
                        } else {
                            // In list mode the menu button appears only outside selection mode. It
                            // opens the sheet by writing the resource, just like the grid cell's
                            // third lambda.
                            IconButton(onClick = { sheetResource.value = resource }) {
                                Icon(Icons.Default.MoreVert, contentDescription = null)
                            }
                        }
                    }
                )
            }
        }
    }
}

/** Ключ строки: вид и id, как у списка FilesScreenContent. */
internal val BrowserResource.key: String get() = "$resourceType-$id"

/** Нажатие в FileBrowserList: наборы id приходят как (папки, файлы), onItemClick ждёт первым набор своего вида. */
internal fun handleResourceClick(
    resource: BrowserResource, selecting: Boolean, selectedFolderIds: MutableState<Set<Int>>,
    selectedFileIds: MutableState<Set<Int>>, selectionMode: MutableState<Boolean>, crumbs: MutableState<List<Crumb>>,
    scope: CoroutineScope, busy: MutableState<Boolean>, statusText: MutableState<String>, securePrefs: SecurePrefs,
    context: Context, previewTarget: MutableState<BrowserResource?>, previewLoading: MutableState<Boolean>,
    previewError: MutableState<String?>, previewContent: MutableState<PreviewContent?>,
    previewChromeVisible: MutableState<Boolean>, previewScale: MutableFloatState, previewOffsetX: MutableFloatState,
    previewOffsetY: MutableFloatState, progress: MutableIntState, transferVisible: MutableState<Boolean>,
    transferIsDownload: MutableState<Boolean>, transferJob: MutableState<Job?>,
) = onItemClick(
    selecting, if (resource.isFolder) selectedFolderIds else selectedFileIds,
    if (resource.isFolder) selectedFileIds else selectedFolderIds, selectionMode, crumbs, scope, busy, statusText,
    securePrefs, context, previewTarget, previewLoading, previewError, previewContent, previewChromeVisible,
    previewScale, previewOffsetX, previewOffsetY, progress, transferVisible, transferIsDownload, transferJob, resource,
)

/**
 * Passes a long press to onItemLongClick, with the set for the item's own type first and the other
 * set second. This matches the ordering handleResourceClick uses for taps.
 */
internal fun handleResourceLongClick(
    resource: BrowserResource, selecting: Boolean, selectionMode: MutableState<Boolean>,
    selectedFolderIds: MutableState<Set<Int>>, selectedFileIds: MutableState<Set<Int>>,
) = onItemLongClick(
    selecting, selectionMode, if (resource.isFolder) selectedFolderIds else selectedFileIds,
    if (resource.isFolder) selectedFileIds else selectedFolderIds, resource,
)
