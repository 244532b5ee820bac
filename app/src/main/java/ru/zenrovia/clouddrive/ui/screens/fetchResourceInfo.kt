/*
 * Fetches the FileInfo for the requested id by passing the stored prefs straight to
 * MeApiClient.fetchFileInfo.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.FileInfo
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

private suspend fun fetchResourceInfo(
    prefs: SecurePrefs,
    requestedId: Int,
): FileInfo = MeApiClient.fetchFileInfo(prefs, requestedId)
