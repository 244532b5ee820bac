package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareEventInfo
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

// Loads the events of a share with the client's default limit.
internal suspend fun loadShareEvents(securePrefs: SecurePrefs, info: ShareInfo): List<ShareEventInfo> = MeApiClient.listShareEvents(securePrefs, info.id)
