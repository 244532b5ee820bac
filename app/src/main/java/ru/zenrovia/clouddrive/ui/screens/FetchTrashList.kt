/*
 * Loads the trash listing by handing the secure preferences to MeApiClient.listTrash unchanged.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TrashResult
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun fetchTrashList(
    securePrefs: SecurePrefs
): TrashResult = MeApiClient.listTrash(securePrefs)
