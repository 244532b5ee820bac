/*
 * Renames a browser resource through MeApiClient, calling the folder or the file endpoint
 * according to isFolder.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun renameResource(
    resource: BrowserResource,
    prefs: SecurePrefs,
    newName: String
): Any? =
    if (resource.isFolder) {
        // The new name is trimmed in both branches.
        MeApiClient.renameFolder(prefs, resource.id, newName.trim())
    } else {
        MeApiClient.renameFile(prefs, resource.id, newName.trim())
    }
