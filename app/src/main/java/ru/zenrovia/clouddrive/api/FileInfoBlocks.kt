/*
 * Block summary with totals, compression names and per-block items; every field defaults to zero
 * or an empty list.
 */
package ru.zenrovia.clouddrive.api

data class FileInfoBlocks(
    val count: Int = 0, val logicalBytes: Long = 0, val physicalBytes: Long = 0,
    val compressions: List<String> = emptyList(), val deduplicatedCount: Int = 0,
    val items: List<FileInfoBlockItem> = emptyList()
)
