/*
 * A preview result is exactly one of two cases: raw image bytes, or a TextPreview.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.TextPreview

internal sealed class FavoritesPreviewContent {
    data class Image(val bytes: ByteArray) : FavoritesPreviewContent()
    data class Text(val preview: TextPreview) : FavoritesPreviewContent()
}
