/*
 * Chooses the button label: "Оставить оба" when twins holds at least one entry, otherwise
 * "Переименовать".
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONArray

internal class UploadIssueDetailDialogButtonLabel(
    private val twins: JSONArray?,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null twins array counts as zero, so it also gives "Переименовать".
        val twinsCount = twins?.length() ?: 0
        Text(
            if (twinsCount > 0) "Оставить оба" else "Переименовать"
        )
    }
}
