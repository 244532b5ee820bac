/*
 * Wraps a row's tap handler as a zero-argument function object. The object holds every piece of
 * screen state the handler may touch: selection sets, breadcrumbs, preview and transfer holders, a
 * coroutine scope, preferences and a context. invoke forwards them unchanged to onItemClick, with
 * the tapped resource last.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * selecting is a plain Boolean copied at construction, so an instance keeps the mode it was built
 * in, while the MutableState fields always read current values.
 */
internal class ItemClickAction(
    private val resource: BrowserResource,
    private val selecting: Boolean,
    private val selectedFolderIds: MutableState<Set<Int>>,
    private val selectedFileIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val crumbs: MutableState<List<Crumb>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val securePrefs: SecurePrefs,
    private val context: Context,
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
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and several share a type, so a swapped pair would still
        // compile; the order must match onItemClick's parameters exactly.
        onItemClick(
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
            transferJob,
            resource,
        )
    }
}
