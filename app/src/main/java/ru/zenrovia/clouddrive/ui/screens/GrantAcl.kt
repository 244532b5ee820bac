/*
 * Grants an access role on the resource to the email address held in Compose state.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState
import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun grantAcl(
    securePrefs: SecurePrefs,
    resource: BrowserResource,
    aclEmail: MutableState<String>,
    aclRole: MutableState<String>
): AclGrant {
    // Both values are trimmed before the call, so stray spaces from the form are dropped, while
    // blank input is still passed on unchanged.
    return MeApiClient.grantAcl(
        prefs = securePrefs,
        resourceType = resource.resourceType,
        id = resource.id,
        email = aclEmail.value.trim(),
        role = aclRole.value.trim()
    )
}
