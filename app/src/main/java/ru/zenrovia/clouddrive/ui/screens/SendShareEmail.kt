package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

// Sends the share link by e-mail to the trimmed recipient with the entered message.
internal suspend fun sendShareEmail(securePrefs: SecurePrefs, info: ShareInfo, shareEmailTo: MutableState<String>, shareEmailMessage: MutableState<String>): JSONObject = MeApiClient.emailShare(securePrefs, info.id, shareEmailTo.value.trim(), shareEmailMessage.value)
