/*
 * Fetches the recorded events for one share, looked up only by the share's id.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareEventInfo
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Callers cannot tell an empty history from a failed request, because both come back as an empty
 * list.
 */
internal suspend fun loadShareEventsOrEmpty(
    securePrefs: SecurePrefs,
    share: ShareInfo
): List<ShareEventInfo> {
    // Any failure yields an empty event list
    return runCatching { MeApiClient.listShareEvents(securePrefs, share.id) }.getOrDefault(emptyList())
}
