/*
 * An OK button that closes address-bar editing and navigates to the trimmed draft path.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PathAddressBarConfirm(
    pathText: String,
    onNavigatePath: (String) -> Unit,
    editing: MutableState<Boolean>,
    draft: MutableState<String>,
) {
    // The click lambda is remembered per pathText and onNavigatePath, so it compares against the
    // current path.
    val confirm = remember(pathText, onNavigatePath) {
        {
            editing.value = false
            val target = draft.value.trim()
            // An empty draft, or one equal to the current path after trimming, only closes
            // editing.
            if (target.isNotEmpty() && target != pathText) onNavigatePath(target)
        }
    }
    TextButton(
        onClick = confirm,
    ) { Text("OK") }
}
