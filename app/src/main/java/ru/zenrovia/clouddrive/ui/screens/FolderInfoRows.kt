/*
 * Renders six label–value rows for a folder: its name, a fixed type, the formatted creation and
 * update times, and yes/no flags for shares and favorite.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.Composable
import ru.zenrovia.clouddrive.ui.components.displayTimestamp

// Information rows shown for a folder.
internal class FolderInfoRows(private val target: BrowserResource) {
    @Composable
    operator fun invoke() {
        InfoRow("Название", target.name)
        InfoRow("Тип", "Папка")
        InfoRow("Создана", displayTimestamp(target.createdAt))
        InfoRow("Обновлена", displayTimestamp(target.updatedAt))
        // Boolean flags are shown as "Да" or "Нет".
        InfoRow("Ссылки", if (target.hasShares) "Да" else "Нет")
        InfoRow("Избранное", if (target.isFavorite) "Да" else "Нет")
    }
}
