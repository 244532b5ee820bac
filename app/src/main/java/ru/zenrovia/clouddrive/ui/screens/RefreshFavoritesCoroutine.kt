/*
 * Fetches the favorites list using the given SecurePrefs on the IO dispatcher and returns the
 * client's result unchanged for the caller to handle.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zenrovia.clouddrive.api.FavoritesResult
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class RefreshFavoritesCoroutine(
    private val securePrefs: SecurePrefs,
) {
    suspend operator fun invoke(): FavoritesResult = withContext(Dispatchers.IO) {
        MeApiClient.listFavorites(securePrefs)
    }
}
