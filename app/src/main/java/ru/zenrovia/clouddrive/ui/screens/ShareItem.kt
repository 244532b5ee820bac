/*
 * Holds one shared item: its Uri, display text, size in bytes and opId.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.net.Uri

internal data class ShareItem(
    val uri: Uri,
    val display: String,
    val sizeBytes: Long,
    val opId: String,
)
