package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.PrimaryAction
import ru.zenrovia.clouddrive.ui.components.SoftLabel

/**
 * Emits its items straight into the caller's Column. It reads folders.value, so the list redraws
 * whenever that state is given a new list.
 */
@Composable
private fun ColumnScope.AutoSyncFoldersSection(
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    folders: MutableState<List<SyncFolderEntry>>,
    securePrefs: SecurePrefs,
    context: Context,
) {
    Text(
        "Свои папки",
        style = MaterialTheme.typography.titleMedium,
    )
    SoftLabel("Добавьте папки устройства для автозагрузки на Диск.")
    PrimaryAction(
        "Добавить папку",
        onClick = { pickFolder.launch(null) },
    )
    // With no folders, a placeholder is shown instead of rows.
    if (folders.value.isEmpty()) {
        SoftLabel("Пока нет добавленных папок.")
    } else {
        folders.value.forEach { folder ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Folder,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                // weight(1f) gives the text the leftover width, so long names are ellipsized
                // rather than pushing the delete button out of the row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                ) {
                    Text(
                        folder.name,
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    SoftLabel(folder.uri, maxLines = 1)
                }
                // Removal matches on uri, not on list position, so every entry sharing that uri is
                // dropped together. The filter reads folders.value at click time. The remaining
                // list is handed to persistFolders along with the state.
                IconButton(
                    onClick = {
                        persistFolders(
                            securePrefs,
                            context,
                            folders,
                            folders.value.filter { it.uri != folder.uri },
                        )
                    },
                ) {
                    Icon(
                        Icons.Outlined.Delete,
                        contentDescription = "Удалить",
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // Follows every row, including the last.
            HorizontalDivider()
        }
    }
}
