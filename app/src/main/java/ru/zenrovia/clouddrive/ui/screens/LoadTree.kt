/*
 * Fetches the folder tree for parentId on the IO dispatcher, passing null through unchanged, and
 * returns the client's result.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeResult
import ru.zenrovia.clouddrive.security.SecurePrefs

suspend fun loadTree(securePrefs: SecurePrefs, parentId: Int? = null): TreeResult =
    withContext(Dispatchers.IO) {
        MeApiClient.fetchTree(securePrefs, parentId)
    }
