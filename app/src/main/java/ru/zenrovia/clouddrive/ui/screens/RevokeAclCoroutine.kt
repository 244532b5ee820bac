/*
 * Removes one grantee's access grant from a favorite resource on the IO dispatcher and returns the
 * client's JSON result unchanged.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class RevokeAclCoroutine(
    private val securePrefs: SecurePrefs,
    private val resource: FavoriteResource,
    private val grant: AclGrant,
) {
    suspend operator fun invoke(): JSONObject = withContext(Dispatchers.IO) {
        // The resource is identified by both its type and its id, and the grantee by user id.
        MeApiClient.revokeAcl(
            securePrefs,
            resource.resourceType,
            resource.id,
            grant.granteeUserId,
        )
    }
}
