/*
 * Shows a section card titled "Мои ссылки" with the current status message beneath it, taken from
 * a MutableState shared with whatever code sets the status.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zenrovia.clouddrive.ui.components.SectionCard

@Suppress("ComposableLambdaParameterNaming")
internal class SharedLinksStatusItem(
    private val statusText: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Whitespace-only status text counts as blank and shows "—", so the card never renders an
        // empty line.
        SectionCard {
            Text(text = "Мои ссылки", style = MaterialTheme.typography.titleMedium)
            // Reading statusText.value inside composition subscribes the card, so a new status
            // written to the state recomposes it.
            Text(
                text = statusText.value.ifBlank { "—" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
