/*
 * Fetches the tree through MeApiClient with a null second argument, returning its nullable result
 * unchanged.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeResult
import ru.zenrovia.clouddrive.security.SecurePrefs

internal fun reloadTree(securePrefs: SecurePrefs): TreeResult? =
    MeApiClient.fetchTree(securePrefs, null)
