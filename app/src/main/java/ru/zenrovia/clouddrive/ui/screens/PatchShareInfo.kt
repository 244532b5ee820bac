/*
 * Forwards a share update to MeApiClient.patchShare and returns the ShareInfo it yields; only the
 * id is read from the current share, and every other argument passes through unchanged and in
 * order.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

private suspend fun patchShareInfo(
    securePrefs: SecurePrefs,
    current: ShareInfo,
    ttlSeconds: Int?,
    clearTtl: Boolean,
    password: String?,
    clearPassword: Boolean,
    maxDownloads: Int?,
    clearMaxDownloads: Boolean,
    allowDownload: Boolean?,
): ShareInfo = MeApiClient.patchShare(
    securePrefs,
    current.id,
    ttlSeconds,
    clearTtl,
    password,
    clearPassword,
    maxDownloads,
    clearMaxDownloads,
    allowDownload,
)
