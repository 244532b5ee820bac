/*
 * Fetches the current user's share links by passing the given SecurePrefs straight to
 * MeApiClient.listMyShares.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

suspend fun loadMyShares(securePrefs: SecurePrefs): List<ShareInfo> {
    return MeApiClient.listMyShares(securePrefs)
}
