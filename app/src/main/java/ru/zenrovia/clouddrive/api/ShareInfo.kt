/*
 * Describes one share of a resource, identified by resourceType and resourceId, with its link
 * fields, download counts and access flags.
 */
package ru.zenrovia.clouddrive.api

data class ShareInfo(
    val id: Int,
    val resourceType: String,
    val resourceId: Int,
    val publicId: String? = null,
    val token: String? = null,
    val url: String? = null,
    val urlPath: String? = null,
    val hasPassword: Boolean = false,
    val expiresAt: String? = null,
    val maxDownloads: Int? = null,
    val downloadCount: Int = 0,
    val allowInternal: Boolean = true,
    val allowExternal: Boolean = true,
    val allowDownload: Boolean = true,
    val revokedAt: String? = null,
    val createdAt: String? = null
)
