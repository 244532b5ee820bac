/*
 * Uploads avatar bytes with their MIME type through MeApiClient.uploadAvatar and returns the
 * resulting UserProfile unchanged.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.UserProfile
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun uploadAvatarProfile(
    securePrefs: SecurePrefs,
    bytes: ByteArray,
    mime: String,
): UserProfile = MeApiClient.uploadAvatar(securePrefs, bytes, mime)

