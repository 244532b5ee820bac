/*
 * Downloads a favorite video into the app cache and opens it, picking the source by the playback
 * mode the client reports; network and file work run on the IO dispatcher and only the toast
 * switches to Main.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class OpenVideoPlaybackCoroutine(
    private val securePrefs: SecurePrefs,
    private val resource: FavoriteResource,
    private val context: Context,
) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        val playback = MeApiClient.getPlayback(securePrefs, resource.id)
        val cacheRoot = File(context.cacheDir, "playback").apply { mkdirs() }
        // The name depends only on the resource id, so repeated plays of one video write to the
        // same cache path.
        val target = File(cacheRoot, "play_${resource.id}.mp4")
        when (playback.mode) {
            "original" -> {
                // Without an inline URL from the server, the built-in content path for this id is
                // used instead.
                val path = playback.inlineUrl ?: "/api/v1/me/files/${resource.id}/content?inline=1"
                MeApiClient.downloadSignedPathToFile(securePrefs, path, target, 600_000)
                openDownloaded(context, target, (resource.mimeType ?: "video/mp4"))
            }
            "derivative" -> {
                val path = playback.derivativeUrl ?: "/api/v1/me/files/${resource.id}/derivative/content?inline=1"
                MeApiClient.downloadSignedPathToFile(securePrefs, path, target, 600_000)
                // The derivative is always opened as video/mp4, whatever the source type.
                openDownloaded(context, target, "video/mp4")
            }
            // No playable file yet: the server is still converting the video.
            else -> withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Видео ещё конвертируется на сервере. Откройте в веб-клиенте или попробуйте снова через минуту.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
