/*
 * Wraps the files screen status block in a SectionCard so it can sit as one item of a lazy list.
 * It passes the same twelve state holders through unchanged and builds no state of its own.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ru.zenrovia.clouddrive.ui.components.SectionCard

/**
 * Takes exactly the constructor parameters of FilesScreenSectionCardContent so it can forward them
 * one to one.
 */
internal class FilesScreenItemContent(
    private val searchVisible: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val statusText: MutableState<String>,
    private val dedupText: MutableState<String>,
    private val transferVisible: MutableState<Boolean>,
    private val progress: MutableIntState,
    private val transferIsDownload: MutableState<Boolean>,
    private val transferJob: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val openUploadIssueCount: MutableIntState,
    private val showUploadIssues: MutableState<Boolean>,
) {
    @Composable
    internal fun LazyItemScope.Content() {
        SectionCard {
            // A new wrapper object is built on each recomposition. Its Content needs a ColumnScope
            // receiver, which the SectionCard lambda supplies, and apply calls it with that
            // receiver.
            FilesScreenSectionCardContent(
                searchVisible = searchVisible,
                searchQuery = searchQuery,
                statusText = statusText,
                dedupText = dedupText,
                transferVisible = transferVisible,
                progress = progress,
                transferIsDownload = transferIsDownload,
                transferJob = transferJob,
                busy = busy,
                loading = loading,
                openUploadIssueCount = openUploadIssueCount,
                showUploadIssues = showUploadIssues,
            ).apply { Content() }
        }
    }
}
