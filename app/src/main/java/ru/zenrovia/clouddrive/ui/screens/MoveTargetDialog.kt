/*
 * Lets the user walk the drive's folder tree inside an alert dialog and pick a destination. The
 * breadcrumb list is the navigation state: its last entry is the folder on screen, and a
 * LaunchedEffect keyed on that entry's id reloads its subfolders through loadTree whenever a crumb
 * is pushed or popped. Confirming stores the folder's name in the file-level pickedFolderNames
 * map, which destinationFolderName later reads to label the choice. Nothing in this file removes
 * entries from that map.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs

/** Имена папок, выбранных в [MoveTargetDialog], по id — для подписи «Папка: …». */
private val pickedFolderNames = mutableMapOf<Int, String>()

/** Имя выбранной папки назначения; null — корень. */
internal fun destinationFolderName(pendingFolderId: MutableState<Int?>): String? =
    pendingFolderId.value?.let { id -> pickedFolderNames[id] ?: "#$id" }

/**
 * Выбор папки на диске: переход по папкам и «Выбрать» для текущей. onPicked получает id
 * папки, null — корень.
 */
@Composable
fun MoveTargetDialog(
    title: String,
    prefs: SecurePrefs,
    onDismiss: () -> Unit,
    onPicked: (Int?) -> Unit,
) {
    // The stack starts with one root crumb whose id is null. Back only pops while size > 1, so the
    // list is never empty and last() cannot fail.
    val crumbs = remember { mutableStateOf(listOf(ImportCrumb(null, "Корень"))) }
    val folders = remember { mutableStateOf<List<TreeFolder>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val current = crumbs.value.last()
    // The key is the id, so entering a folder or going back restarts the load. Compose cancels the
    // load for the previous id, so a slow response for the old folder cannot overwrite the new
    // list.
    LaunchedEffect(current.id) {
        error.value = null
        try {
            folders.value = loadTree(prefs, current.id).folders
        } catch (e: Exception) {
            // The list is emptied on failure so subfolders of the previous level are not shown
            // under the new path.
            folders.value = emptyList()
            error.value = e.message ?: "Не удалось загрузить папки"
        }
    }
    // "Выбрать" picks the folder currently open (the last crumb), not a tapped item. At the root
    // it passes null and stores no name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                current.id?.let { pickedFolderNames[it] = current.name }
                onPicked(current.id)
            }) { Text("Выбрать") }
        },
        dismissButton = {
            if (crumbs.value.size > 1) {
                // Popping a crumb changes current.id, which re-runs the effect above for the
                // parent folder.
                TextButton(onClick = { crumbs.value = crumbs.value.dropLast(1) }) { Text("Назад") }
            }
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // The path reads, for example, "Корень / Docs / Photos" after entering Docs and
                // then Photos.
                Text(crumbs.value.joinToString(" / ") { it.name })
                error.value?.let { Text(it) }
                for (f in folders.value) {
                    // A tap enters the folder rather than selecting it. The pushed crumb keeps the
                    // folder's id and name for the effect and the path line.
                    TextButton(onClick = { crumbs.value = crumbs.value + ImportCrumb(f.id, f.name) }) { Text(f.name) }
                }
            }
        },
    )
}
