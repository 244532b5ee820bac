/*
 * Represents loaded preview data as either raw image bytes or a text preview.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.TextPreview

sealed class PreviewContent {
    data class Image(val bytes: ByteArray) : PreviewContent()
    data class Text(val preview: TextPreview) : PreviewContent()
}
