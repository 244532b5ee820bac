/*
 * Draws the trash header card inside a lazy list: a title, a line with the retention period and a
 * status line. Both lines read shared state holders during composition, so a change made elsewhere
 * to the retention days or the status text redraws this card on recomposition.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zenrovia.clouddrive.ui.components.SectionCard

internal class TrashScreenRetentionSection(
    private val retentionDaysState: MutableState<Int>,
    private val statusTextState: MutableState<String>,
) {
    /**
     * itemScope is unused; it only lets the card sit as an item of a lazy list.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard {
            Text(
                text = "Корзина",
                style = MaterialTheme.typography.titleMedium,
            )
            // With retentionDaysState at 30 this reads "Элементы хранятся 30 дней, затем удаляются
            // автоматически.". It recomposes whenever the state changes.
            val retentionText = "Элементы хранятся " + retentionDaysState.value + " дней, затем удаляются автоматически."
            Text(
                text = retentionText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            val statusText = statusTextState.value
            // A blank or whitespace-only status shows "—" instead of an empty line.
            val statusLine = if (statusText.isBlank()) "—" else statusText
            // Uses a smaller style than the retention line, so the status reads as secondary.
            Text(
                text = statusLine,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
