/*
 * Trims whitespace from both ends of the name, then creates the folder through MeApiClient under
 * parentId, which may be null.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs

suspend fun createFolder(securePrefs: SecurePrefs, name: String, parentId: Int?): TreeFolder =
    MeApiClient.createFolder(securePrefs, name.trim(), parentId)
