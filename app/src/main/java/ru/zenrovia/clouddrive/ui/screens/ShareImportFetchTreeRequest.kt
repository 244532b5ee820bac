/*
 * Private suspend wrapper that fetches the tree under parentId through MeApiClient; being private,
 * it is callable only within this file.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeResult
import ru.zenrovia.clouddrive.security.SecurePrefs

private suspend fun fetchTreeRequest(
    securePrefs: SecurePrefs,
    parentId: Int?,
): TreeResult = MeApiClient.fetchTree(securePrefs, parentId)
