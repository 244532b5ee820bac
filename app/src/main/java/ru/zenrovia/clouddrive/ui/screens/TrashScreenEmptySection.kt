/*
 * Draws the card shown when the trash is empty: a title plus a line giving after how many days
 * items are purged, read from the shared retention-days holder.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zenrovia.clouddrive.ui.components.SectionCard

/**
 * Keeps the holder rather than its value, so a later change to the retention days reaches the text
 * on the next recomposition.
 */
internal class TrashScreenEmptySection(
    private val retentionDaysState: MutableState<Int>,
) {
    /**
     * itemScope is not used; the parameter only lets the card be placed as an item of a lazy list.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard {
            Text(
                text = "В корзине пусто",
                style = MaterialTheme.typography.titleMedium,
            )
            // Read during composition, so the number follows the state. With 14 it ends "через 14
            // дней.".
            val retentionText = "Файлы и папки удаляются из корзины через " + retentionDaysState.value + " дней."
            Text(
                text = retentionText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
