/*
 * Thin suspend wrapper that creates a folder called name under parentId through MeApiClient and
 * returns the resulting TreeFolder.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun createFolderRequest(
    securePrefs: SecurePrefs,
    name: String,
    parentId: Int?,
): TreeFolder = MeApiClient.createFolder(securePrefs, name, parentId)
