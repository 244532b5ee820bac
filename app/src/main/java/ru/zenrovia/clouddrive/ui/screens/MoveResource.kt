package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Folders and files use separate move endpoints; a null targetParentId is passed through
 * unchanged.
 */
internal suspend fun moveResource(
    r: BrowserResource,
    prefs: SecurePrefs,
    targetParentId: Int?,
) = if (r.isFolder) {
    MeApiClient.moveFolder(prefs, r.id, targetParentId)
} else {
    MeApiClient.moveFile(prefs, r.id, targetParentId)
}
