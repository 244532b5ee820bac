/*
 * Draws one row of a version list: the version's label and number, its formatted size and creation
 * time, and a Restore button. A lazy list calls invoke with an index into items. The button passes
 * that version's id, together with the shared busy, status, target, items and loading states, to
 * restoreVersion, and it stays disabled while busy is true.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ru.zenrovia.clouddrive.api.FavoriteItem
import ru.zenrovia.clouddrive.api.FileVersion
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.displayTimestamp

/**
 * These states are shared with the rest of the screen; this row only reads busy and passes all of
 * them on.
 */
internal class FavoriteItemsContent(
    val items: List<FileVersion>,
    val scope: CoroutineScope,
    val prefs: SecurePrefs,
    val context: Context,
    val enrolled: Boolean,
    val resource: FavoriteResource,
    val busy: MutableState<Boolean>,
    val statusText: MutableState<String>,
    val versionsTarget: MutableState<FavoriteResource?>,
    val itemsState: MutableState<List<FavoriteItem>>,
    val loading: MutableState<Boolean>
) {
    /**
     * Picks the version by position, so index must lie in 0 until items.size or items[index]
     * throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val version = items[index]
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // With label "Report", major 2 and minor 3 this reads "Report · v2.3".
                Text(
                    text = "${version.label} · v${version.major}.${version.minor}",
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = "${MeApiClient.formatBytes(version.sizeBytes)} · ${displayTimestamp(version.createdAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Reading busy.value here subscribes the row to that state, so the button is
                // enabled again once busy is set back to false.
                TextButton(
                    onClick = {
                        restoreVersion(
                            scope,
                            busy,
                            statusText,
                            context,
                            prefs,
                            versionsTarget,
                            enrolled,
                            itemsState,
                            loading,
                            resource,
                            version.id
                        )
                    },
                    enabled = !busy.value,
                    content = { Text("Restore") }
                )
            }
        }
    }
}
