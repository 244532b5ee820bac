package ru.zenrovia.clouddrive.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ru.zenrovia.clouddrive.api.FileVersion
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFile
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.displayTimestamp
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Job
import ru.zenrovia.clouddrive.ui.components.SectionCard

// Row of the file versions list: label, size and date, and a button to restore the version.
internal class FilesScreenItemContent(
  val items: List<Any?>,
  val scope: CoroutineScope,
  val prefs: SecurePrefs,
  val context: Context,
  val enrolled: Boolean,
  val parentId: Int?,
  val resource: BrowserResource,
  val busy: MutableState<Boolean>,
  val statusText: MutableState<String>,
  val versionsTarget: MutableState<BrowserResource?>,
  val folders: MutableState<List<TreeFolder>>,
  val files: MutableState<List<TreeFile>>,
  val usedBytes: MutableState<Long>,
  val quotaBytes: MutableState<Long>,
  val selectedFolderIds: MutableState<Set<Int>>,
  val selectedFileIds: MutableState<Set<Int>>,
  val selectionMode: MutableState<Boolean>,
  val loading: MutableState<Boolean>
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int
  ) {
    // Every item in this list must be a FileVersion, or this cast throws ClassCastException.
    val version = items[index] as FileVersion
    Surface(
      shape = MaterialTheme.shapes.medium,
      color = MaterialTheme.colorScheme.surfaceVariant
    ) {
      Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.padding(12.dp)) {
        // For major 2 and minor 1 this reads "label · v2.1".
        Text(
          text = "${version.label} · v${version.major}.${version.minor}",
          style = MaterialTheme.typography.bodyLarge
        )
        Text(
          text = "${MeApiClient.formatBytes(version.sizeBytes)} · ${displayTimestamp(version.createdAt)}",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall
        )
        // The lambda is rebuilt only when one of these keys changes. The state holders are passed
        // as holders, not as their values, so restoreVersion reads whatever they hold when it
        // runs.
        val onRestore: () -> Unit = remember(scope, prefs, context, enrolled, parentId, resource, version) {
          {
            restoreVersion(resource, version, scope, busy, statusText, context, prefs, versionsTarget, enrolled, folders, files, usedBytes, quotaBytes, selectedFolderIds, selectedFileIds, selectionMode, loading, parentId)
          }
        }
        // The button is disabled while busy is true. Reading busy.value here recomposes the row
        // when busy changes, which enables the button again.
        TextButton(
          onClick = onRestore,
          enabled = (busy.value.not()),
          content = { Text("Restore") }
        )
      }
    }
  }
}

/*
 * Wraps the files screen status block in a SectionCard so it can sit as one item of a lazy list.
 * It passes the same twelve state holders through unchanged and builds no state of its own.
 */
/**
 * Takes exactly the constructor parameters of FilesScreenSectionCardContent so it can forward them
 * one to one.
 */
internal class FilesScreenHeaderItemContent(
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
