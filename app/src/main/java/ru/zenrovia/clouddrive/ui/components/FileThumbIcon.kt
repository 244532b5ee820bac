/*
 * Shows a small rounded preview of a file fetched from the server, or falls back to the type icon.
 * shouldRequestThumb decides from the MIME prefix or file extension whether a preview is worth
 * requesting. FileThumbIcon sends folders, missing or non-positive ids and non-media files
 * straight to FileTypeIcon. For the rest, an effect keyed on fileId downloads bytes on the IO
 * dispatcher, decodes them on Default, and records either the bitmap or a failure flag in state
 * remembered per fileId.
 */
package ru.zenrovia.clouddrive.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.CloudDriveApp
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.api.MeApiClient

/**
 * For example, "clip.MP4" with a null MIME type gives ext "mp4" and returns true, while "README"
 * has no dot, so ext is "" and only an image/ or video/ MIME type can make it true.
 */
fun shouldRequestThumb(name: String, mimeType: String?): Boolean {
    // A null MIME type becomes empty, so only the extension can decide.
    val mime = (mimeType ?: "").lowercase()
    val ext = name.substringAfterLast('.', "").lowercase()
    if (mime.startsWith("image/") || mime.startsWith("video/")) return true
    return ext in setOf(
        "png", "jpg", "jpeg", "gif", "webp", "bmp", "avif", "avi", "mkv", "mov", "wmv", "flv", "mpg", "mpeg",
        "m2ts", "ts", "mp4", "m4v", "webm", "ogg", "ogv",
    )
}

/** Превью файла с сервера, иначе иконка по типу файла. */
@Composable
fun FileThumbIcon(
    name: String,
    mimeType: String? = null,
    isFolder: Boolean = false,
    fileId: Int? = null,
    modifier: Modifier = Modifier,
) {
    if (isFolder) {
        FileTypeIcon(name, mimeType, true, modifier)
        return
    }
    if (fileId == null || fileId <= 0) {
        FileTypeIcon(name, mimeType, false, modifier)
        return
    }
    val wantThumb = remember(name, mimeType) { shouldRequestThumb(name, mimeType) }
    if (!wantThumb) {
        FileTypeIcon(name, mimeType, false, modifier)
        return
    }
    val context = LocalContext.current
    // The cast throws if the application object is not a CloudDriveApp.
    val prefs = remember(context) { (context.applicationContext as CloudDriveApp).securePrefs }
    // Keyed on fileId so that a different file starts with no bitmap from the previous one.
    var bitmap by remember(fileId) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(fileId) { mutableStateOf(false) }
    // A new fileId cancels the running load and restarts it, and the reset steps keep an old image
    // from showing during the new load.
    LaunchedEffect(fileId) {
        failed = false
        bitmap = null
        val bytes = withContext(Dispatchers.IO) {
            try {
                MeApiClient.fetchThumbBytes(prefs, fileId)
            } catch (e: Throwable) {
                (e as? ApiException)?.status
                // Any throwable becomes null here, which the check below treats as a failed load.
                null
            }
        }
        // An empty body counts as a failure, so the type icon stays.
        if (bytes == null || bytes.isEmpty()) {
            failed = true
            return@LaunchedEffect
        }
        val decoded = withContext(Dispatchers.Default) {
            // decodeByteArray returns null for data it cannot decode, which is handled as a
            // failure.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        if (decoded == null) failed = true else bitmap = decoded
    }
    Box(
        modifier = modifier
            .size(42.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the bitmap is still null, so the type icon serves as a placeholder.
        if (bitmap != null && !failed) {
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No modifier is passed because the surrounding box already sets the size and clip.
            FileTypeIcon(name, mimeType, false)
        }
    }
}
