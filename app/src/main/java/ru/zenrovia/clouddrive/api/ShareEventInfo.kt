/*
 * Holds one share event record; its IP, time and recipient email may be absent.
 */
package ru.zenrovia.clouddrive.api

data class ShareEventInfo(
    val id: Int,
    val action: String,
    val ipAddress: String? = null,
    val createdAt: String? = null,
    val toEmail: String? = null
)
