/*
 * Radio button that is selected while viewMode holds "list" and writes "list" into viewMode when
 * clicked.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Radio button selecting the "list" view mode.
internal class FilesScreenListRadio(private val viewMode: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // The unkeyed remember keeps the first click lambda and the viewMode state it captured.
        RadioButton(selected = viewMode.value == "list", onClick = remember { { viewMode.value = "list" } })
    }
}
