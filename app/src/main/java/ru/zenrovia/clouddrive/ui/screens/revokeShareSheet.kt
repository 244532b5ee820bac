/*
 * Revokes the given share by its id through MeApiClient and returns the JSONObject that
 * revokeShare yields.
 */
package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun revokeShareSheet(prefs: SecurePrefs, current: ShareInfo): JSONObject {
    return MeApiClient.revokeShare(prefs, current.id)
}
