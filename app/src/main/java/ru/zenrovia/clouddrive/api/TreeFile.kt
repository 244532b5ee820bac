/*
 * Immutable data for a file with a nullable folderId; its share and favorite flags default to
 * false.
 */
package ru.zenrovia.clouddrive.api

data class TreeFile(
    val id: Int,
    val name: String,
    val sizeBytes: Long,
    val mimeType: String?,
    val folderId: Int?,
    val hasShares: Boolean = false,
    val isFavorite: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
