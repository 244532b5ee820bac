package ru.zenrovia.clouddrive.api

/** Одна строка ACL — grant одному пользователю на ресурс. */
data class AclGrant(
    val id: Int?,
    val resourceType: String? = null,
    val resourceId: Int? = null,
    val resourceName: String? = null,
    val resourceOwnerUserId: Int? = null,
    val granteeUserId: Int,
    val granteeEmail: String? = null,
    val role: String,
    val inherit: Boolean = true,
    val grantedBy: Int? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
