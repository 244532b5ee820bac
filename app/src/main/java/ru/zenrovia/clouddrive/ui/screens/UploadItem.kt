/*
 * Holds one item to upload: its Uri, name, folder id and size.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.net.Uri

data class UploadItem(
    val uri: Uri,
    val name: String,
    val folderId: Int,
    val sizeBytes: Long,
)
