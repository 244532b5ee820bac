/*
 * Renders one full-width row of three filter chips that act as navigation shortcuts rather than
 * filters. None of them is ever shown as selected, and each forwards its click straight to the
 * matching callback given at construction, so this class keeps no state of its own.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
internal class FilesScreenFilterChips(
    private val onOpenUploads: () -> Unit,
    private val onOpenTrash: () -> Unit,
    private val onOpenOffline: () -> Unit,
) {
    /**
     * Takes the enclosing lazy list item scope, so the row is emitted inside the caller's list
     * item; the three callbacks stay fixed for the life of the instance.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // selected is hard-coded to false, so a tap changes no chip appearance here; what
            // happens depends entirely on the callback.
            FilterChip(
                selected = false,
                onClick = onOpenUploads,
                label = { Text("Загрузки") },
            )
            FilterChip(
                selected = false,
                onClick = onOpenTrash,
                label = { Text("Корзина") },
            )
            FilterChip(
                selected = false,
                onClick = onOpenOffline,
                label = { Text("Офлайн") },
            )
        }
        }
    }
}
