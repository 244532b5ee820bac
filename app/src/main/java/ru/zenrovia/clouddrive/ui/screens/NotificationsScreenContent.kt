/*
 * Renders the notifications screen body inside a Box from three shared mutable states that other
 * code writes: an error message, the notification list and a loading flag. Because the composable
 * reads each state's value, it recomposes whenever any of them changes.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.api.UserNotification

internal class NotificationsScreenContent(
    private val error: MutableState<String?>,
    private val itemsState: MutableState<List<UserNotification>>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.Content() {
        // Branches are checked in order, so an error message hides the list even when items are
        // present.
        when {
            error.value != null -> {
                Text(
                    text = error.value.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(24.dp),
                )
            }
            // The empty-state text shows only after loading has finished; while loading with no
            // items, the code falls through to an empty list instead.
            itemsState.value.isEmpty() && !loading.value -> {
                Text(
                    text = "Нет уведомлений",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(24.dp),
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying rows by notification id lets Compose keep each row's state across
                    // refreshes; ids must be unique, or LazyColumn throws.
                    items(
                        itemsState.value,
                        key = { it.id },
                    ) { n ->
                        NotificationItem(n)
                    }
                }
            }
        }
    }
}
