package ru.zenrovia.clouddrive.api

/** Карточка пользователя. */
data class UserProfile(
    val id: Int,
    val email: String,
    val displayName: String,
    val role: String,
    val hasAvatar: Boolean,
)
