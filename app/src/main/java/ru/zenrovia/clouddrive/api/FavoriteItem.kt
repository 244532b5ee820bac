/*
 * One favorited entry; every field after id, type and name defaults to null or zero when not
 * supplied.
 */
package ru.zenrovia.clouddrive.api

data class FavoriteItem(
    val id: Int, val type: String, val name: String,
    val parentId: Int? = null, val folderId: Int? = null,
    val sizeBytes: Long = 0, val mimeType: String? = null,
    val favoritedAt: String? = null, val createdAt: String? = null, val updatedAt: String? = null
)
