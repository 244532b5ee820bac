/*
 * Displays the offline operation queue stored in secure preferences as a list of cards. SyncScreen
 * only wraps OfflineQueueSection in the scaffold. That section reads OfflineQueue.list into
 * Compose state once, then reads it again after a refresh tap or after finished items are cleared.
 * The queue is not observed, so changes made elsewhere appear only after such a reload.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineQueue
import ru.zenrovia.clouddrive.ui.components.PrimaryAction
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard
import ru.zenrovia.clouddrive.ui.components.SoftLabel

@Composable
fun SyncScreen(securePrefs: SecurePrefs) {
    ScreenScaffold(
        title = "Очередь",
        subtitle = "Загрузки и скачивания",
    ) {
        OfflineQueueSection(securePrefs)
    }
}

@Composable
fun OfflineQueueSection(securePrefs: SecurePrefs) {
    // remember keeps this first list across recompositions, so OfflineQueue.list is not called
    // again unless reload() runs.
    val queue = remember { mutableStateOf(OfflineQueue.list(securePrefs)) }
    // Assigning a new list to the state value triggers recomposition, which redraws the rows.
    fun reload() {
        queue.value = OfflineQueue.list(securePrefs)
    }

    SectionCard {
        Text("Очередь", style = MaterialTheme.typography.titleMedium)
        SoftLabel("Загрузки и скачивания с экрана «Файлы» попадают сюда.")
        SecondaryAction("Обновить список", onClick = { reload() })
        // Clearing must happen before reload, or the freshly read list would still contain the
        // finished operations.
        PrimaryAction("Очистить готовые", onClick = {
            OfflineQueue.clearDone(securePrefs)
            reload()
        })

        if (queue.value.isEmpty()) {
            SoftLabel("Очередь пуста.")
            // This returns only from the card's content lambda, so the title, hint and both
            // buttons stay visible.
            return@SectionCard
        }

        // Only the first 30 operations are shown.
        queue.value.take(30).forEach { op ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = "${op.type.name} · p${op.priority} · ${op.label}",
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The when is used as a value, so it must cover every status, and a new status
                // needs its own branch here.
                val statusColor = when (op.status) {
                    OfflineOpStatus.DONE -> MaterialTheme.colorScheme.primary
                    OfflineOpStatus.FAILED -> MaterialTheme.colorScheme.error
                    OfflineOpStatus.WAITING_NETWORK -> MaterialTheme.colorScheme.tertiary
                    OfflineOpStatus.PENDING -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(
                    text = when (op.status) {
                        // A paused operation hides its attempt count. Other statuses read, for
                        // example, "FAILED · attempts=2 · " followed by the detail text.
                        OfflineOpStatus.WAITING_NETWORK -> "ПАУЗА СЕТИ · ${op.detail}"
                        else -> "${op.status.name} · attempts=${op.attempts} · ${op.detail}"
                    },
                    color = statusColor,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The creation time is shown as stored, cut to one line.
                SoftLabel(op.createdAt, maxLines = 1)
            }
            HorizontalDivider()
        }
    }
}
