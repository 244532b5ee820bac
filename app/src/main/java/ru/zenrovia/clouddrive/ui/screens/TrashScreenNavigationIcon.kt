package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * With a null onBack nothing is drawn, so the bar shows no back button at all.
 */
private class TrashScreenNavigationIcon(
    private val onBack: (() -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                content = ComposableSingletonsTrashScreenKt.lambda2,
            )
        }
    }
}
