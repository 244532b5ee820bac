/*
 * Deletes targets in list order, one call at a time, picking the folder or file call by isFolder.
 * An exception stops the remaining deletes.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun deleteResources(targets: List<BrowserResource>, securePrefs: SecurePrefs) {
    targets.forEach { resource ->
        if (resource.isFolder) MeApiClient.deleteFolder(securePrefs, resource.id) else MeApiClient.deleteFile(securePrefs, resource.id)
    }
}
