/*
 * Loads preview content as raw bytes or as text, depending on the resource's MIME type.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun loadPreview(
    resource: BrowserResource,
    securePrefs: SecurePrefs
): PreviewContent {
    // A null type becomes empty and case is lowered, so "IMAGE/PNG" takes the image branch while
    // null or non-image types fall through to text.
    val mime = resource.mimeType.orEmpty().lowercase()
    return if (mime.startsWith("image/")) {
        PreviewContent.Image(MeApiClient.fetchPreviewBytes(securePrefs, resource.id))
    } else {
        PreviewContent.Text(MeApiClient.fetchPreviewText(securePrefs, resource.id))
    }
}
