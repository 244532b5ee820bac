/*
 * Fetches a file's version list by resource id alone; unlike the access-control calls, the
 * resource type is not sent.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.FileVersion
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun loadVersions(
    securePrefs: SecurePrefs,
    resource: BrowserResource
): List<FileVersion> {
    return MeApiClient.listVersions(securePrefs, resource.id)
}
