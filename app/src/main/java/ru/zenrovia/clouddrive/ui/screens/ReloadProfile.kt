/*
 * Fetches the user profile through MeApiClient; unlike the avatar reload, failures reach the
 * caller.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.UserProfile
import ru.zenrovia.clouddrive.security.SecurePrefs

internal fun reloadProfile(securePrefs: SecurePrefs): UserProfile =
    MeApiClient.fetchProfile(securePrefs)
