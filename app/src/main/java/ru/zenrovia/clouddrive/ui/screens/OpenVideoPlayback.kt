/*
 * Fetches playback info for a video and, by its mode, downloads the original or a derivative
 * stream into the cache and opens it; any other mode only shows a toast. A missing server URL
 * falls back to a path built from the resource id.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun openVideoPlayback(
    securePrefs: SecurePrefs,
    resource: BrowserResource,
    context: Context,
) {
    val playback = MeApiClient.getPlayback(securePrefs, resource.id)
    val cacheDir = File(context.cacheDir, "playback").apply { mkdirs() }
    // The name depends only on the id, so every playback of a file writes to the same cache path.
    val target = File(cacheDir, "play_${resource.id}.mp4")
    when (playback.mode) {
        "original" -> {
            val path = playback.inlineUrl ?: "/api/v1/me/files/${resource.id}/content?inline=1"
            MeApiClient.downloadSignedPathToFile(securePrefs, path, target, 600_000)
            openDownloaded(context, target, resource.mimeType ?: "video/mp4")
        }

        "derivative" -> {
            val path = playback.derivativeUrl ?: "/api/v1/me/files/${resource.id}/derivative/content?inline=1"
            MeApiClient.downloadSignedPathToFile(securePrefs, path, target, 600_000)
            openDownloaded(context, target, "video/mp4")
        }

        else -> {
            // Toasts must be shown from the main thread, so the message is switched there.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Видео ещё конвертируется на сервере. Откройте в веб-клиенте или попробуйте снова через минуту.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
