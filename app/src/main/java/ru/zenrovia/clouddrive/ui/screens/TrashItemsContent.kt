/*
 * Renders one trash entry, picked by index from items, as a FileRow with a subtitle and two
 * trailing icon buttons. Tap and long press go to TrashScreenRestoreAction and
 * TrashScreenRestoreAlternateAction, and the restore button calls restore. All three get the same
 * shared MutableState holders, so their updates land in state the owning screen also holds. The
 * delete button only writes the item into purgeTargetState.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.FileRow
import ru.zenrovia.clouddrive.ui.components.displayTimestamp

class TrashItemsContent(
  private val items: List<TrashItem>,
  private val coroutineScope: CoroutineScope,
  private val securePrefs: SecurePrefs,
  private val context: Context,
  private val enrolled: Boolean,
  private val itemsState: MutableState<List<TrashItem>>,
  private val statusTextState: MutableState<String>,
  private val loadingState: MutableState<Boolean>,
  private val retentionDaysState: MutableState<Int>,
  private val purgeTargetState: MutableState<TrashItem?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // items is fixed when the class is built, so index must fall inside that list. An index past
    // its end throws IndexOutOfBoundsException.
    val item = items[index]
    val subtitle = buildString {
      // Only type "file" shows a size; every other type is labelled as a folder. For example, a
      // file with deletedAt set and no trashPurgeAfter gets its size plus one " · Удалено …"
      // segment.
      if (item.type == "file") append(MeApiClient.formatBytes(item.sizeBytes)) else append("Папка")
      item.deletedAt?.let { append(" · Удалено " + displayTimestamp(it)) }
      item.trashPurgeAfter?.let { append(" · До " + displayTimestamp(it)) }
    }
    // The state holders are not remember keys, so the action is rebuilt only when the scope,
    // prefs, context, enrolled or item changes.
    val onRowClick = remember(coroutineScope, securePrefs, context, enrolled, item) {
      TrashScreenRestoreAction(item, coroutineScope, context, securePrefs, enrolled, itemsState, statusTextState, loadingState, retentionDaysState)
    }
    val onRowLongClick = remember(coroutineScope, securePrefs, context, enrolled, item) {
      TrashScreenRestoreAlternateAction(item, coroutineScope, context, securePrefs, enrolled, itemsState, statusTextState, loadingState, retentionDaysState)
    }
    FileRow(
      title = item.name,
      subtitle = subtitle,
      hasShares = false,
      isFolder = item.type == "folder",
      mimeType = item.mimeType,
      fileId = if (item.type == "folder") null else item.id,
      selected = false,
      onClick = onRowClick,
      onLongClick = onRowLongClick,
    ) {
      // Uses the same keys as the row actions, so it is rebuilt under the same conditions.
      val onRestore = remember(coroutineScope, securePrefs, context, enrolled, item) {
        {
          restore(coroutineScope, context, securePrefs, enrolled, itemsState, statusTextState, loadingState, retentionDaysState, item)
        }
      }
      IconButton(onClick = onRestore) {
        Icon(Icons.Default.Restore, contentDescription = null)
      }
      // Marks the item for permanent deletion; the confirmation dialog reads this state.
      val onPurge = remember(item) {
        { purgeTargetState.value = item }
      }
      IconButton(onClick = onPurge) {
        Icon(Icons.Default.DeleteForever, contentDescription = null)
      }
    }
  }
}
