/*
 * Fetches the access-control grants for a resource by its type and id, with no filtering or
 * caching.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun loadAcl(
    securePrefs: SecurePrefs,
    resource: BrowserResource
): List<AclGrant> {
    return MeApiClient.listAcl(securePrefs, resource.resourceType, resource.id)
}
