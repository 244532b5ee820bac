/*
 * Renders the favorite at a list index as a file row whose actions write into a shared nullable
 * state holding the resource chosen for the action sheet. A plain tap selects a file but clears
 * the selection for a folder. Long press and the trailing button select either kind.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.runtime.Composable

internal class FavoriteItemContent(
    private val items: List<FavoriteResource>,
    private val sheetResourceDelegate: androidx.compose.runtime.MutableState<FavoriteResource?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, so the caller should size the list from this same
        // list.
        val item = items[index]
        // Folders pass no file id, so only files give the row an id.
        ru.zenrovia.clouddrive.ui.components.FileRow(
            title = item.name,
            subtitle = favoriteMeta(item),
            hasShares = item.hasShares,
            isFolder = item.isFolder,
            mimeType = item.mimeType,
            fileId = if (item.isFolder) null else item.id,
            favorite = item.isFavorite,
            onClick = {
                sheetResourceDelegate.value = if (item.isFolder) null else item
            },
            onLongClick = { sheetResourceDelegate.value = item },
            trailing = {
                androidx.compose.material3.IconButton(onClick = { sheetResourceDelegate.value = item }) {
                    androidx.compose.material3.Icon(
                        imageVector = androidx.compose.material.icons.Icons.Rounded.MoreVert,
                        contentDescription = "Действия",
                    )
                }
            },
        )
    }
}
