/*
 * Fetches the avatar bytes through MeApiClient, turning any thrown failure into null.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal fun reloadAvatarBytes(securePrefs: SecurePrefs): ByteArray? =
    runCatching { MeApiClient.fetchAvatarBytes(securePrefs) }.getOrNull()
