/*
 * Turns a typed slash path into a folder trail by fetching one folder tree per segment, starting
 * at the root. The public overload sets busy, launches on the given scope and runs the private
 * walker on the IO dispatcher. Both share Ref holders for the current folder id and the growing
 * crumb list, which are committed only after every segment matches.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        // Matching is exact and case-sensitive; if names repeat, the first listed folder wins.
        val folder = tree.folders.firstOrNull { it.name == part }
            ?: error("Папка «$part» не найдена")
        cursor.element = folder.id
        next.element = next.element + Crumb(folder.id, folder.name)
    }
}

/**
 * Переход по введённому пути вида «/a/b» от корня. Пустые сегменты пропускаются; при ошибке
 * крошки не меняются, а причина попадает в статус.
 */
internal fun navigateByPath(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    securePrefs: SecurePrefs,
    selectedFolderIds: MutableState<Set<Int>>,
    selectedFileIds: MutableState<Set<Int>>,
    selectionMode: MutableState<Boolean>,
    crumbs: MutableState<List<Crumb>>,
    context: Context,
    path: String,
) {
    // For " /Docs//2024 " this yields ["Docs", "2024"]; an all-empty path leads back to the root
    // crumb alone.
    val parts = path.split("/").map { it.trim() }.filter { it.isNotEmpty() }
    val cursor = Ref.ObjectRef<Int?>().apply { element = null }
    // crumbs must be non-empty; its first entry seeds the new trail.
    val next = Ref.ObjectRef<List<Crumb>>().apply { element = listOf(crumbs.value.first()) }
    busy.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { navigateByPath(parts, securePrefs, cursor, next) }
            clearSelection(selectedFolderIds, selectedFileIds, selectionMode)
            crumbs.value = next.element
        } catch (e: Exception) {
            showError(context, statusText, "Переход не выполнен", e)
        } finally {
            // Runs after success or failure, so the screen is unblocked either way.
            busy.value = false
        }
    }
}
