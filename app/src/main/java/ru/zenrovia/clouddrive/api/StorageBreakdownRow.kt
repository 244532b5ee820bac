/*
 * One per-type line of a storage breakdown, giving the file count and byte totals for that type.
 */
package ru.zenrovia.clouddrive.api

data class StorageBreakdownRow(
    val type: String,
    val label: String,
    val fileCount: Long,
    val logicalBytes: Long,
    val physicalBytes: Long,
    val savedBytes: Long,
    val savedPct: Double
)
