package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.FileInfo
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Fetches one file's metadata for the resource info view.
 */
suspend fun fetchFileInfo(
    securePrefs: SecurePrefs,
    requestedId: Int,
): FileInfo = MeApiClient.fetchFileInfo(securePrefs, requestedId)
