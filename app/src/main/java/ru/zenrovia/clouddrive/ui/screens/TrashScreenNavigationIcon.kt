/*
 * Shows a back button in the trash top bar only when a back callback is supplied; with null,
 * nothing is drawn.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class TrashScreenNavigationIcon(
    private val onBack: (() -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        if (onBack != null) {
            TextButton(
                onClick = onBack,
                content = TrashTopBarButtonContent.back,
            )
        }
    }
}
