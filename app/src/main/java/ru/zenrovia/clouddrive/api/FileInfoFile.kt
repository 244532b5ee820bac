/*
 * Carries one file's metadata; only id, name and byte size must be given, and every other field
 * defaults to null or false.
 */
package ru.zenrovia.clouddrive.api

data class FileInfoFile(
    val id: Int,
    val name: String,
    val sizeBytes: Long,
    val mimeType: String? = null,
    val contentSha256: String? = null,
    val storageKey: String? = null,
    val folderId: Int? = null,
    val hasShares: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val storageMode: String? = null,
    val blocks: FileInfoBlocks? = null
)
