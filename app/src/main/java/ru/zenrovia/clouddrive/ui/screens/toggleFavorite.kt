/*
 * Flips a resource's favorite state: a favorite is unstarred and anything else is starred, by type
 * and id, returning MeApiClient's JSONObject.
 */
package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun toggleFavorite(resource: BrowserResource, prefs: SecurePrefs): JSONObject =
    if (resource.isFavorite) MeApiClient.unstarFavorite(prefs, resource.resourceType, resource.id)
    else MeApiClient.starFavorite(prefs, resource.resourceType, resource.id)
