package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Revokes the given share by its id and returns the raw response.
 */
suspend fun revokeShare(securePrefs: SecurePrefs, current: ShareInfo): JSONObject =
    MeApiClient.revokeShare(securePrefs, current.id)

/**
 * Only share.id is sent; the other fields of share are ignored.
 */
suspend fun revokeShareRequest(securePrefs: SecurePrefs, share: ShareInfo): JSONObject {
    return MeApiClient.revokeShare(securePrefs, share.id)
}
