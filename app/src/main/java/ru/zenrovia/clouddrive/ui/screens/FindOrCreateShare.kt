package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

// Reuses the first non-revoked share, otherwise creates a new one
internal suspend fun findOrCreateShare(
    securePrefs: SecurePrefs,
    resource: BrowserResource
): ShareInfo {
    // List order decides which share is reused. A new share has no password or expiry set.
    return MeApiClient.listShares(
        prefs = securePrefs,
        resourceType = resource.resourceType,
        id = resource.id
    ).firstOrNull { it.revokedAt == null }
        ?: MeApiClient.createShare(
            prefs = securePrefs,
            resourceType = resource.resourceType,
            id = resource.id
        )
}
