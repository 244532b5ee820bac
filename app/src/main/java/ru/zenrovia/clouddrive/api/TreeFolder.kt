/*
 * Immutable data for a folder; parentId may be null, and its share and favorite flags default to
 * false.
 */
package ru.zenrovia.clouddrive.api

data class TreeFolder(
    val id: Int,
    val name: String,
    val parentId: Int?,
    val hasShares: Boolean = false,
    val isFavorite: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
