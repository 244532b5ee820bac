/*
 * Shows the storage heading and a quota ring drawn from the caller's used and quota byte counts,
 * plus an optional details button.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zenrovia.clouddrive.ui.components.QuotaRing
import ru.zenrovia.clouddrive.ui.components.SecondaryAction

/** Quota ring and an optional link to the storage details. */
@Composable
internal fun ColumnScope.ProfileStorageSection(
    onOpenStorage: (() -> Unit)?,
    usedBytes: MutableState<Long>,
    quotaBytes: MutableState<Long>,
) {
    Text("Место на Диске", style = MaterialTheme.typography.titleMedium)
    QuotaRing(usedBytes = usedBytes.value, quotaBytes = quotaBytes.value)

    // With a null handler no button is drawn and the section is only the heading and the ring.
    if (onOpenStorage != null) {
        SecondaryAction(
            label = "Подробнее",
            onClick = onOpenStorage,
        )
    }
}
