/*
 * Asks the server, on the IO dispatcher, to restore version versionId of the resource with
 * resource.id and hands back the server's reply.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Of resource, only its id is read.
 */
internal class RestoreVersionCoroutine(
    private val securePrefs: SecurePrefs,
    private val resource: FavoriteResource,
    private val versionId: Int,
) {
    suspend operator fun invoke(): JSONObject = withContext(Dispatchers.IO) {
        // Returns the server's JSON response as is, without interpreting it.
        MeApiClient.restoreVersion(securePrefs, resource.id, versionId)
    }
}
