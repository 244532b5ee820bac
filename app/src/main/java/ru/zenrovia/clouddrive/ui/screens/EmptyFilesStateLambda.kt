/*
 * Shows the placeholder inside a lazy list item, and picks its title and description by whether a
 * search query is present.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmptyFilesStateLambda(
    private val query: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A blank or whitespace-only query means the folder itself is empty; any other text means
        // a search matched nothing.
        EmptyFilesState(
            title = if (query.isBlank()) "Папка пуста" else "Ничего не найдено",
            description = if (query.isBlank()) "Загрузите файл или создайте новую папку." else "Попробуйте изменить запрос.",
        )
    }
}
