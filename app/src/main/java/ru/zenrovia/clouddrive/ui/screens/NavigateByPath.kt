package ru.zenrovia.clouddrive.ui.screens

import kotlin.jvm.internal.Ref

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

private suspend fun navigateByPath(
    parts: List<String>,
    securePrefs: SecurePrefs,
    cursor: Ref.ObjectRef<Int?>,
    next: Ref.ObjectRef<List<Crumb>>,
) {
    // Segments resolve in order from cursor; a missing name throws, leaving cursor and next at the
    // last match.
    for (part in parts) {
        val tree = MeApiClient.fetchTree(securePrefs, cursor.element)
        val folder = tree.folders.firstOrNull { it.name == part }
            ?: error("Папка «$part» не найдена")
        cursor.element = folder.id
        next.element = next.element + Crumb(folder.id, folder.name)
    }
}
