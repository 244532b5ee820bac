/*
 * Builds the auto-sync settings screen. It has a camera switch that stores its flag in
 * SecurePrefs, asks for media read permission only when turned on, and calls
 * SyncScheduler.ensureScheduled on every toggle. It also has a list of device folders picked by
 * the user. The folder list is loaded once into a MutableState owned by AutoSyncSettingsScreen.
 * The screen passes that state and the picker launcher into the private AutoSyncFoldersSection.
 * Both adding (in the picker callback) and removing (in the delete button) hand the new list to
 * persistFolders together with that state.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.documentfile.provider.DocumentFile
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.SyncScheduler
import ru.zenrovia.clouddrive.ui.components.PrimaryAction
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard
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
    // Passing null opens the system tree picker without an initial location. The picked result is
    // handled by the callback registered in AutoSyncSettingsScreen, not here.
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
                    // The raw uri string is shown under the name, limited to one line so every row
                    // keeps the same height.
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

/** Автозагрузка: фото и видео с камеры и свои папки устройства. */
@Composable
fun AutoSyncSettingsScreen(securePrefs: SecurePrefs, onBack: () -> Unit) {
    val context = LocalContext.current
    // Because of remember, loadSyncFolders runs only when the screen first enters composition.
    // Recompositions keep this state and do not re-read prefs.
    val folders = remember { mutableStateOf(loadSyncFolders(securePrefs)) }
    // The switch's local state starts from the stored flag and is then kept in step by the switch
    // handler, which writes both.
    var camera by remember { mutableStateOf(securePrefs.cameraAutoSyncEnabled) }
    // The permission result is ignored, so the switch and the stored flag stay on even if the user
    // denies access.
    val askMedia = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // A cancelled pick (null) is ignored. So is a tree whose uri string is already in the list, so
    // picking the same folder twice leaves one entry.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null || folders.value.any { it.uri == uri.toString() }) return@rememberLauncherForActivityResult
        // The worker reads the folder later, so the read grant must outlive this process.
        runCatching {
            // Any exception from taking the persistable grant is swallowed, and the folder is
            // still added below.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The display name falls back in order: the tree's document name, then the uri's last path
        // segment, then the whole uri string.
        val name = DocumentFile.fromTreeUri(context, uri)?.name ?: uri.lastPathSegment ?: uri.toString()
        // The new entry is appended, so the list shows folders in the order they were picked.
        persistFolders(securePrefs, context, folders, folders.value + SyncFolderEntry(uri.toString(), name))
    }

    ScreenScaffold(
        title = "Автозагрузка",
        subtitle = "Новые фото и видео и свои папки выгружаются на Диск в фоне",
    ) {
        // Back only calls onBack. Nothing is saved here because each toggle, add and remove
        // already stores its change when it happens.
        SecondaryAction("Назад", onClick = onBack)
        SectionCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Фото и видео с камеры", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Switch(
                    checked = camera,
                    onCheckedChange = {
                        camera = it
                        securePrefs.cameraAutoSyncEnabled = it
                        if (it) {
                            askMedia.launch(
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
                                } else {
                                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                                },
                            )
                        }
                        SyncScheduler.ensureScheduled(context)
                    },
                )
            }
        }
        SectionCard {
            // The screen passes its own launcher and state, so the section's add button and delete
            // buttons act on the same list that the picker callback extends.
            AutoSyncFoldersSection(pickFolder, folders, securePrefs, context)
        }
    }
}
