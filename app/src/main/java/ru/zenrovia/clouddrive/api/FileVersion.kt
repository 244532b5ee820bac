package ru.zenrovia.clouddrive.api

/** Версия файла. */
data class FileVersion(
    val id: Int,
    val fileId: Int,
    val major: Int,
    val minor: Int,
    val label: String,
    val sizeBytes: Long,
    val mimeType: String? = null,
    val contentSha256: String? = null,
    val createdBy: Int = 0,
    val createdByEmail: String? = null,
    val createdAt: String? = null
)
