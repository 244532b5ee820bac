package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONArray
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Папки автозагрузки из [SecurePrefs.syncFoldersJson]: JSON-массив объектов {uri, name}.
 * Нечитаемый JSON и записи без uri пропускаются.
 */
fun loadSyncFolders(prefs: SecurePrefs): List<SyncFolderEntry> {
    val arr = runCatching { JSONArray(prefs.syncFoldersJson ?: return emptyList()) }.getOrNull()
        ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val uri = o.optString("uri")
            if (uri.isBlank()) continue
            add(SyncFolderEntry(uri, o.optString("name").ifBlank { uri }))
        }
    }
}
