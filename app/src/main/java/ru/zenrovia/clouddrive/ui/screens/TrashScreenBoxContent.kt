/*
 * Renders the trash screen as one scrolling column and restores single entries from it. The caller
 * owns all of the screen's mutable state and passes it in, so the column and restore read and
 * write the same values. The column always starts with the retention section. It then shows a
 * locked card, an empty section, or one row per entry, depending on enrollment and list contents.
 * Restore calls the server off the main thread, then updates the shared list and status text.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import ru.zenrovia.clouddrive.R
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.SectionCard

@Composable
internal fun TrashScreenBoxContent(
    padding: PaddingValues,
    enrolled: Boolean,
    retentionDays: MutableState<Int>,
    statusText: MutableState<String>,
    items: MutableState<List<TrashItem>>,
    loading: MutableState<Boolean>,
    purgeTarget: MutableState<TrashItem?>,
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    context: Context
) {
    // Fixed margins are added to the outer insets. For example, a 24dp top inset gives 36dp of top
    // padding, and a zero bottom inset gives 24dp of bottom padding.
    LazyColumn(
        modifier =
            Modifier.fillMaxSize(),
        contentPadding =
            PaddingValues(
                start = 16.dp,
                top = padding.calculateTopPadding() + 12.dp,
                end = 16.dp,
                bottom = padding.calculateBottomPadding() + 24.dp
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The section factory returns a function, which is called here with the current item
        // scope.
        item { TrashScreenRetentionSection(retentionDays, statusText)(this) }
        // Enrollment is checked before the list, so an unenrolled device shows the locked card
        // even when items still holds entries.
        if (!enrolled) {
            item { LockedTrashCard() }
        } else if (items.value.isEmpty()) {
            item { TrashScreenEmptySection(retentionDays)(this) }
        } else {
            // The list is read once, so the key and row lambdas index the same snapshot.
            val list = items.value
            // Keys combine type and id, such as "folder-7" and "file-7", so a file and a folder
            // sharing an id stay distinct. Each pair must still be unique, because LazyColumn
            // rejects duplicate keys.
            items(list.size, key = { "${list[it].type}-${list[it].id}" }) { index ->
                TrashItemsContent(list, scope, securePrefs, context, enrolled, items, statusText, loading, retentionDays, purgeTarget)(this, index)
            }
        }
    }
}

/** Карточка корзины для непривязанного устройства. */
@Composable
private fun LockedTrashCard() {
    SectionCard {
        Text("Устройство не привязано. Откройте «Профиль».", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Restores one item. The network call runs on IO; the list and status change on the caller's
 * scope. loading and retentionDays are part of the row's captured state and are not used here.
 */
internal fun restore(
    scope: CoroutineScope,
    context: Context,
    securePrefs: SecurePrefs,
    enrolled: Boolean,
    items: MutableState<List<TrashItem>>,
    statusText: MutableState<String>,
    loading: MutableState<Boolean>,
    retentionDays: MutableState<Int>,
    item: TrashItem,
) {
                        scope.launch {
                            // Any exception from the call is routed to onFailure. The restored
                            // count is accepted only as an Int or a Long. A missing key or any
                            // other type counts as 0, so {"restored":3} shows 3.
                            runCatching { withContext(Dispatchers.IO) { restoreTrashItem(
                                item,
                                securePrefs
                            ) } }.onSuccess { json ->
                                            val restored =
                                                (json.opt("restored") as? Int)?.toLong()
                                                    ?: ((json.opt(
                                                        "restored"
                                                    ) as? Long) ?: 0L)
                                            // Matching both type and id drops every copy of this
                                            // entry but keeps a different-type entry with the same
                                            // id.
                                            items.value = items.value.filterNot {
                                                it.type == item.type && it.id == item.id
                                            }
                                            // The restored count is passed to the format string as
                                            // a Long.
                                            statusText.value =
                                                context.getString(R.string.backend_trash_restored_done, restored)
                                        }.onFailure {
                                            // The list is left unchanged on failure, so the entry
                                            // stays visible. The status shows the exception
                                            // message, or the localized fallback when there is no
                                            // message.
                                            statusText.value = it.message ?: context.getString(R.string.backend_trash_restore_failed)
                                        }
                        }
}
