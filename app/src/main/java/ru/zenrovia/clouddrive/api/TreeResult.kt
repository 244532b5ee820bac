/*
 * Groups folders and files under an optional parent, with storage usage and quota.
 */
package ru.zenrovia.clouddrive.api

data class TreeResult(
    val parentId: Int?,
    val folders: List<TreeFolder>,
    val files: List<TreeFile>,
    val usedBytes: Long,
    val quotaBytes: Long,
)
