/*
 * One block at position seq; the numeric fields default to zero, compression and contentSha256 to
 * null.
 */
package ru.zenrovia.clouddrive.api

data class FileInfoBlockItem(
    val seq: Int, val sizeBytes: Long = 0, val compressedSizeBytes: Long = 0,
    val compression: String? = null, val contentSha256: String? = null, val refCount: Int = 0
)
