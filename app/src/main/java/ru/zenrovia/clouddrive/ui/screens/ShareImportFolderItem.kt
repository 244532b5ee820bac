/*
 * Renders one row of the share-import folder list inside a lazy list. The class is built with the
 * listed folders, the uploading flag and the breadcrumb state. Its composable invoke is called per
 * index, looks up that folder and draws a folder icon followed by the folder name on a single
 * line. Tapping a row appends that folder to the breadcrumbs, and taps are ignored while uploading
 * is true.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.api.TreeFolder

internal class ShareImportFolderItem(
    private val items: List<TreeFolder>,
    private val uploading: MutableState<Boolean>,
    private val crumbs: MutableState<List<ImportCrumb>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, otherwise the list lookup throws.
        val folder = items[index]
        // Remembered per folder, so the lambda is rebuilt only when folder changes; a tap
        // appends the folder to the breadcrumbs, moving one level deeper.
        val onClick =
            remember(folder) {
                { crumbs.value = crumbs.value + ImportCrumb(folder.id, folder.name) }
            }
        // clickable comes before padding, so the whole padded row is the tap target; with enabled
        // tied to !uploading.value, taps do nothing while an upload is running.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !uploading.value, onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription keeps accessibility services from announcing the icon,
            // leaving the folder name to carry the meaning.
            Icon(Icons.Outlined.Folder, contentDescription = null)
            Text(
                folder.name,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
