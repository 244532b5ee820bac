/*
 * Wraps an optional back callback in a composable that draws a "<=" icon button invoking it.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ComposableLambdaParameterNaming")
internal class SharedLinksBackButton(
    private val onBack: (() -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        // A null onBack renders nothing, leaving no empty slot.
        onBack?.let { backAction ->
            IconButton(onClick = backAction) { Text("<=") }
        }
    }
}
