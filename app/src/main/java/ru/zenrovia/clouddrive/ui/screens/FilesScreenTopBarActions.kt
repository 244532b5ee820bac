/*
 * Builds the files screen top bar actions, choosing between two sets depending on whether a
 * selection is active. In selection mode it offers share, delete and a selection-operations
 * button, rebuilding the selected items from the folder and file lists through the id sets held in
 * shared MutableState. Outside selection it shows a compact quota ring and a view options button.
 * Every action only writes to caller-owned state or passes that state to createShare, so anything
 * reacting to these actions reads the same state holders.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.api.ShareEventInfo
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.QuotaRing

/**
 * Holds references to the screen's MutableState holders, whose values are read at click time, so
 * clicks act on the latest selection; selecting and selectedCount are plain values fixed for the
 * instance.
 */
@Suppress("FunctionName")
internal class FilesScreenTopBarActions(
    private val selecting: Boolean,
    private val selectedCount: Int,
    private val folderResources: List<BrowserResource>,
    private val fileResources: List<BrowserResource>,
    private val scope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val selectedFileIds: MutableState<Set<Int>>,
    private val busy: MutableState<Boolean>,
    private val selectedFolderIds: MutableState<Set<Int>>,
    private val shareTarget: MutableState<BrowserResource?>,
    private val shareSheet: MutableState<ShareInfo?>,
    private val shareLoading: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val shareExpiryKey: MutableState<String>,
    private val shareShowPasswordEditor: MutableState<Boolean>,
    private val shareShowMaxEditor: MutableState<Boolean>,
    private val sharePasswordDraft: MutableState<String>,
    private val shareEmailTo: MutableState<String>,
    private val shareEmailMessage: MutableState<String>,
    private val shareEvents: MutableState<List<ShareEventInfo>>,
    private val deleteTargets: MutableState<List<BrowserResource>>,
    private val showSelectionSheet: MutableState<Boolean>,
    private val quotaBytes: MutableState<Long>,
    private val usedBytes: MutableState<Long>,
    private val showViewOptions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
        if (selecting) {
            // Sharing is offered only when exactly one file is selected
            val canShare = selectedCount == 1 && selectedFileIds.value.size == 1
            if (canShare) {
                // On click the selection is rebuilt from the current lists and id sets, and its
                // first entry is shared; an empty result does nothing. createShare receives that
                // resource with every share-related state holder, the scope, the secure prefs and
                // the context. The button is disabled while busy is true.
                IconButton(
                    onClick = {
                        selectedList(
                            folderResources,
                            fileResources,
                            selectedFolderIds,
                            selectedFileIds
                        ).firstOrNull()?.let { resource ->
                            createShare(
                                shareTarget = shareTarget,
                                shareSheet = shareSheet,
                                scope = scope,
                                shareLoading = shareLoading,
                                statusText = statusText,
                                securePrefs = securePrefs,
                                shareExpiryKey = shareExpiryKey,
                                shareShowPasswordEditor = shareShowPasswordEditor,
                                shareShowMaxEditor = shareShowMaxEditor,
                                sharePasswordDraft = sharePasswordDraft,
                                shareEmailTo = shareEmailTo,
                                shareEmailMessage = shareEmailMessage,
                                shareEvents = shareEvents,
                                context = context,
                                resource = resource,
                            )
                        }
                    },
                    enabled = !busy.value,
                ) {
                    Icon(Icons.Outlined.Share, contentDescription = "Создать ссылку")
                }
            }
            // Delete only stores the rebuilt selection in deleteTargets and deletes nothing
            // itself; it is disabled while busy or when selectedCount is 0.
            IconButton(
                onClick = {
                    deleteTargets.value =
                        selectedList(
                            folderResources,
                            fileResources,
                            selectedFolderIds,
                            selectedFileIds
                        )
                },
                enabled = !busy.value && selectedCount > 0,
            ) {
                Icon(Icons.Outlined.Delete, contentDescription = "Удалить")
            }
            // Unlike the other two actions this button has no enabled condition, so the selection
            // sheet can be opened even while busy.
            IconButton(
                onClick = { showSelectionSheet.value = true },
            ) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = "Операции над выбранными")
            }
        } else {
            // The ring is drawn only for a positive quota; with quotaBytes at 0 the bar shows just
            // the view options button.
            if (quotaBytes.value > 0L) {
                QuotaRing(
                    usedBytes = usedBytes.value,
                    quotaBytes = quotaBytes.value,
                    modifier = Modifier.padding(end = 2.dp),
                    ringSize = 40.dp,
                    compact = true,
                )
            }
            // This click only sets showViewOptions to true; nothing in this class resets it.
            IconButton(
                onClick = {
                    showViewOptions.value = true
                },
            ) {
                Icon(Icons.Outlined.Tune, contentDescription = "Вид")
            }
        }
        }
    }
}
