package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Removes the given resource from favorites and returns the raw response.
 */
internal suspend fun unstarFavorite(securePrefs: SecurePrefs, resource: FavoriteResource): JSONObject =
    MeApiClient.unstarFavorite(securePrefs, resource.resourceType, resource.id)
