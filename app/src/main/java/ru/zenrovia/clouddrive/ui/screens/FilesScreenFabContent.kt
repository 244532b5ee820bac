/*
 * Shows the extended create button only while enrolled is true and no selection is active;
 * pressing it just sets the caller-owned showAddSheet flag to true.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class FilesScreenFabContent(
    private val enrolled: Boolean,
    private val selecting: Boolean,
    private val showAddSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Both flags are fixed at construction, so a change in enrollment or selection shows up
        // only through a new instance.
        if (enrolled && !selecting) {
            ExtendedFloatingActionButton(
                onClick = { showAddSheet.value = true },
                icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                text = { Text("Создать") },
            )
        }
    }
}
