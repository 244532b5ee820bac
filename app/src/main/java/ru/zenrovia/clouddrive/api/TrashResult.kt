/*
 * Keeps trashed folders and files in separate lists, along with a retention period in days.
 */
package ru.zenrovia.clouddrive.api

data class TrashResult(
    val folders: List<TrashItem>,
    val files: List<TrashItem>,
    val retentionDays: Int,
)
