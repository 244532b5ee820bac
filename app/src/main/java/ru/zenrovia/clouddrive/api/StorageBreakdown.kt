/*
 * Reports one user's storage against quota, as logical, physical and saved bytes, plus per-type
 * rows.
 */
package ru.zenrovia.clouddrive.api

data class StorageBreakdown(
    val userId: Int,
    val quotaBytes: Long,
    val logicalBytes: Long,
    val physicalBytes: Long,
    val savedBytes: Long,
    val savedPct: Double,
    val byType: List<StorageBreakdownRow>
)
