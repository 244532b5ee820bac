/*
 * Loads a preview of one favorite resource off the main thread, returning image bytes or text
 * depending on its MIME type.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class LoadPreviewCoroutine(
    private val securePrefs: SecurePrefs,
    private val resource: FavoriteResource,
) {
    suspend operator fun invoke(): FavoritesPreviewContent = withContext(Dispatchers.IO) {
        // A null type becomes empty and lowercasing lets "IMAGE/PNG" match; anything else, null
        // included, is fetched as text.
        val mt = (resource.mimeType ?: "").lowercase()
        if (mt.startsWith("image/")) {
            FavoritesPreviewContent.Image(MeApiClient.fetchPreviewBytes(securePrefs, resource.id))
        } else {
            FavoritesPreviewContent.Text(MeApiClient.fetchPreviewText(securePrefs, resource.id))
        }
    }
}
