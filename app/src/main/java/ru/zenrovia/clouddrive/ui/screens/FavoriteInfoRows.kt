/*
 * Shows a favorite resource's details as labelled rows in a fixed order, turning its flags into
 * yes/no text.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.Composable
import ru.zenrovia.clouddrive.ui.components.displayTimestamp

@Composable
internal fun FavoriteInfoRows(resource: FavoriteResource) {
    InfoRow("Название", resource.name)
    // Folders always show the folder label; files show their MIME type, or the generic file label
    // when the type is null.
    InfoRow("Тип", if (resource.isFolder) "Папка" else (resource.mimeType ?: "Файл"))
    // All three timestamps are formatted the same way through displayTimestamp.
    InfoRow("Создана", displayTimestamp(resource.createdAt))
    InfoRow("Обновлена", displayTimestamp(resource.updatedAt))
    InfoRow("Ссылки", if (resource.hasShares) "Да" else "Нет")
    InfoRow("Избранное", if (resource.isFavorite) "Да" else "Нет")
    InfoRow("Добавлено", displayTimestamp(resource.favoritedAt))
}
