/*
 * Immutable data for one deleted folder or file; only id, type and name are required, and the
 * other fields default to null or zero.
 */
package ru.zenrovia.clouddrive.api

data class TrashItem(
    val id: Int,
    val type: String,
    val name: String,
    val parentId: Int? = null,
    val folderId: Int? = null,
    val sizeBytes: Long = 0,
    val mimeType: String? = null,
    val deletedAt: String? = null,
    val trashPurgeAfter: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
