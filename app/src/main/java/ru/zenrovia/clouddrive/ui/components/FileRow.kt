package ru.zenrovia.clouddrive.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Иконка по типу файла (папка, изображение, видео, аудио, PDF, текст, прочее). */
@Composable
fun FileTypeIcon(name: String, mimeType: String?, isFolder: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(42.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(fileTypeVector(name, mimeType, isFolder), contentDescription = null)
    }
}

private fun fileTypeVector(name: String, mimeType: String?, isFolder: Boolean): ImageVector {
    if (isFolder) return Icons.Outlined.Folder
    val mime = (mimeType ?: "").lowercase()
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
        mime.startsWith("image/") || ext in setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic") -> Icons.Outlined.Image
        mime.startsWith("video/") || ext in setOf("mp4", "mkv", "mov", "avi", "webm") -> Icons.Outlined.Movie
        mime.startsWith("audio/") || ext in setOf("mp3", "wav", "flac", "m4a") -> Icons.Outlined.AudioFile
        mime == "application/pdf" || ext == "pdf" -> Icons.Outlined.PictureAsPdf
        mime.startsWith("text/") || ext in setOf("txt", "md", "doc", "docx", "odt") -> Icons.Outlined.Description
        else -> @Suppress("DEPRECATION") Icons.Outlined.InsertDriveFile
    }
}

/** Строка файла или папки в списке: иконка, название, подпись, значки и действия справа. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileRow(
    title: String,
    subtitle: String,
    hasShares: Boolean = false,
    isFolder: Boolean = false,
    mimeType: String? = null,
    fileId: Int? = null,
    selected: Boolean = false,
    favorite: Boolean = false,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FileThumbIcon(title, mimeType, isFolder, fileId)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (hasShares) Icon(Icons.Outlined.Link, contentDescription = "Есть ссылка", Modifier.size(18.dp))
        if (favorite) Icon(Icons.Outlined.Star, contentDescription = "В избранном", Modifier.size(18.dp))
        trailing()
    }
}
