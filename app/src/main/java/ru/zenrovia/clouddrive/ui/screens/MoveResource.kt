/*
 * Moves a browser resource under a new parent, routing folders to the folder-move call and other
 * resources to the file-move call.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun moveResource(
    resource: BrowserResource,
    prefs: SecurePrefs,
    targetParentId: Int?,
) = if (resource.isFolder) {
    MeApiClient.moveFolder(prefs, resource.id, targetParentId)
} else {
    MeApiClient.moveFile(prefs, resource.id, targetParentId)
}
