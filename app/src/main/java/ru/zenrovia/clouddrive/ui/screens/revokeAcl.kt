package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Removes a single grantee's access, identified by resource type, resource id and grantee user id.
 */
private suspend fun revokeAcl(prefs: SecurePrefs, resource: BrowserResource, grant: AclGrant): JSONObject =
    MeApiClient.revokeAcl(prefs, resource.resourceType, resource.id, grant.granteeUserId)
