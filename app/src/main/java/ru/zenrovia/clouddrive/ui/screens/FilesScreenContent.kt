/*
 * Builds the scrolling body of the files screen as one lazy column: optional quick-access chips, a
 * status header, a path bar when enrolled, then a placeholder, an empty state, a three-across grid
 * or a list with all folders before files. The caller owns every mutable holder, and they are
 * handed straight down to the header, path bar and row composables, which read and write them.
 * This lets selection, preview, transfer and search state be shared by every row and the header.
 * Which body appears depends on enrolled, on whether both visible lists are empty, and on viewMode
 * being exactly "grid".
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Must be called inside a Box because it extends BoxScope. The query is used only for the
 * empty-state text. The rows come from visibleFolders and visibleFiles as given, and selectedCount
 * only decides whether the chips show.
 */
@Composable
internal fun BoxScope.FilesScreenContent(
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    context: Context,
    query: String,
    padding: PaddingValues,
    enrolled: Boolean,
    selecting: Boolean,
    busy: MutableState<Boolean>,
    crumbs: MutableState<List<Crumb>>,
    selectedCount: Int,
    selectedFolderIds: MutableState<Set<Int>>,
    selectedFileIds: MutableState<Set<Int>>,
    selectionMode: MutableState<Boolean>,
    listState: LazyListState,
    statusText: MutableState<String>,
    viewMode: MutableState<String>,
    previewTarget: MutableState<BrowserResource?>,
    previewLoading: MutableState<Boolean>,
    previewError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    previewChromeVisible: MutableState<Boolean>,
    previewScale: MutableFloatState,
    previewOffsetX: MutableFloatState,
    previewOffsetY: MutableFloatState,
    transferVisible: MutableState<Boolean>,
    transferIsDownload: MutableState<Boolean>,
    progress: MutableIntState,
    transferJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    dedupText: MutableState<String>,
    openUploadIssueCount: MutableIntState,
    showUploadIssues: MutableState<Boolean>,
    visibleFolders: List<BrowserResource>,
    visibleFiles: List<BrowserResource>,
    sheetResource: MutableState<BrowserResource?>,
    onOpenUploads: () -> Unit,
    onOpenTrash: () -> Unit,
    onOpenOffline: () -> Unit,
    headerCollapsed: State<Boolean>,
) {
    // The top and bottom padding add to the scaffold insets, so the first item sits 12dp below the
    // top bar and the last can scroll an extra 96dp above the bottom edge.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = padding.calculateTopPadding() + 12.dp, end = 16.dp, bottom = padding.calculateBottomPadding() + 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The chips are hidden while the header is collapsed or while anything is selected.
        if (!headerCollapsed.value && selectedCount == 0) {
            item(key = "quick-chips") { FilesScreenFilterChips(onOpenUploads, onOpenTrash, onOpenOffline)(this) }
        }
        item(key = "status-header") { with(FilesScreenHeaderItemContent(searchVisible, searchQuery, statusText, dedupText, transferVisible, progress, transferIsDownload, transferJob, busy, loading, openUploadIssueCount, showUploadIssues)) { Content() } }
        if (enrolled) item(key = "path-bar") { with(FilesScreenPathItemContent(scope, securePrefs, context, crumbs, selectedFolderIds, selectedFileIds, selectionMode, busy, statusText)) { Content() } }

        // When not enrolled, only the placeholder follows the header: no path bar and no rows.
        if (!enrolled) {
            item { EmptyFilesPlaceholder() }
        } else if (visibleFolders.isEmpty() && visibleFiles.isEmpty()) {
            // This branch is reached only when enrolled and both lists are empty.
            item { with(EmptyFilesStateLambda(query)) { invoke() } }
        } else if (viewMode.value == "grid") {
            // Grid view packs folders and files together into rows of three.
            val cells = visibleFolders + visibleFiles
            // For example, 2 folders and 5 files give 7 cells, which form rows of 3, 3 and 1, so
            // the last row may be short.
            val rows = cells.chunked(3)
            // Each row key joins its cells' type and id. The type keeps a folder and a file with
            // the same id apart. A row's key changes whenever any item shifts between rows.
            items(count = rows.size, key = { index -> rows[index].joinToString("-") { "${it.resourceType}-${it.id}" } }) { index ->
                GridRow(index, rows, selecting, scope, securePrefs, context, selectedFolderIds, selectedFileIds, selectionMode, crumbs, busy, statusText, previewTarget, previewLoading, previewError, previewContent, previewChromeVisible, previewScale, previewOffsetX, previewOffsetY, progress, transferVisible, transferIsDownload, transferJob, sheetResource)
            }
        } else {
            // The folder- and file- prefixes keep keys unique when a folder and a file share a
            // numeric id. Lazy lists reject duplicate keys.
            items(count = visibleFolders.size, key = { index -> "folder-${visibleFolders[index].id}" }) { index ->
                ItemsContentLambda(visibleFolders, selecting, scope, securePrefs, context, selectedFolderIds, selectedFileIds, selectionMode, crumbs, busy, statusText, previewTarget, previewLoading, previewError, previewContent, previewChromeVisible, previewScale, previewOffsetX, previewOffsetY, progress, transferVisible, transferIsDownload, transferJob, sheetResource).invoke(this, index)
            }
            items(count = visibleFiles.size, key = { index -> "file-${visibleFiles[index].id}" }) { index ->
                // The file row passes its own id set first, so the row reads and toggles selectedFileIds.
                ItemsContentLambda(visibleFiles, selecting, scope, securePrefs, context, selectedFileIds, selectedFolderIds, selectionMode, crumbs, busy, statusText, previewTarget, previewLoading, previewError, previewContent, previewChromeVisible, previewScale, previewOffsetX, previewOffsetY, progress, transferVisible, transferIsDownload, transferJob, sheetResource).invoke(this, index)
            }
        }
    }
}
