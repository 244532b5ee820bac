package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

// Reuses the first non-revoked share, otherwise creates a new one
private suspend fun findOrCreateShare(
    securePrefs: SecurePrefs,
    resource: BrowserResource
): ShareInfo {
    // List order decides which share is reused. A new share has no permission, password or expiry
    // set, and allows preview.
    return MeApiClient.listShares(
        securePrefs = securePrefs,
        resourceType = resource.resourceType,
        resourceId = resource.id
    ).firstOrNull { it.revokedAt == null }
        ?: MeApiClient.createShare(
            securePrefs = securePrefs,
            resourceType = resource.resourceType,
            resourceId = resource.id,
            permission = null,
            password = null,
            expiresInSeconds = null,
            allowPreview = true
        )
}
