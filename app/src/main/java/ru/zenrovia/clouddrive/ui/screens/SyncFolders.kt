package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.SyncScheduler

/**
 * Сохраняет новый список папок, показывает его и отдаёт права на убранные папки. Планировщик
 * перечитывает список: AUTO_SCAN ставится, только пока есть папки или включена камера.
 */
fun persistFolders(
    prefs: SecurePrefs,
    context: Context,
    folders: MutableState<List<SyncFolderEntry>>,
    newList: List<SyncFolderEntry>,
) {
    val arr = JSONArray()
    newList.forEach { arr.put(JSONObject().put("uri", it.uri).put("name", it.name)) }
    prefs.syncFoldersJson = arr.toString()
    val kept = newList.map { it.uri }.toSet()
    folders.value.filter { it.uri !in kept }.forEach {
        runCatching {
            context.contentResolver.releasePersistableUriPermission(Uri.parse(it.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    folders.value = newList
    SyncScheduler.ensureScheduled(context)
}
