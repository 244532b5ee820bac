package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Restores the chosen version of this file by file id and version id.
 */
private suspend fun restoreVersion(prefs: SecurePrefs, file: BrowserResource, versionId: Int): JSONObject =
    MeApiClient.restoreVersion(prefs, file.id, versionId)
