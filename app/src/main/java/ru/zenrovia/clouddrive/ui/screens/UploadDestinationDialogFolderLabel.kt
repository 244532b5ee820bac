package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UploadDestinationDialogFolderLabel(
    private val pendingFolderId: MutableState<Int?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null result from destinationFolderName for the pending folder shows "Корень"
        // instead of a folder name.
        Text("Папка: " + (destinationFolderName(pendingFolderId) ?: "Корень"))
    }
}
