/*
 * Lists the stored versions of one favorite resource by its id, running the client call on the IO
 * dispatcher so callers can invoke it from the main thread.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zenrovia.clouddrive.api.FileVersion
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class LoadVersionsCoroutine(
    private val securePrefs: SecurePrefs,
    private val resource: FavoriteResource,
) {
    suspend operator fun invoke(): List<FileVersion> = withContext(Dispatchers.IO) {
        MeApiClient.listVersions(securePrefs, resource.id)
    }
}
