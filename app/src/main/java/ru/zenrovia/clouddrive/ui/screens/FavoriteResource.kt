/*
 * Same shape as the browsed item plus a favoritedAt timestamp string, with isFavorite defaulting
 * to true instead of false.
 */
package ru.zenrovia.clouddrive.ui.screens

internal data class FavoriteResource(
    val id: Int,
    val resourceType: String,
    val name: String,
    val mimeType: String? = null,
    val sizeBytes: Long = 0,
    val hasShares: Boolean = false,
    val isFavorite: Boolean = true,
    val favoritedAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Only the exact string "folder" yields true.
     */
    val isFolder: Boolean get() = resourceType == "folder"
}
