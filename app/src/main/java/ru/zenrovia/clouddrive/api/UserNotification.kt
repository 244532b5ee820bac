package ru.zenrovia.clouddrive.api

/** Уведомление пользователя. */
data class UserNotification(
    val id: Long,
    val type: String,
    val title: String,
    val body: String,
    val readAt: String?,
    val createdAt: String?,
)
