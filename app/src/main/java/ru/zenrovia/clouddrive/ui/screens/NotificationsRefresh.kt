/*
 * Loads the user's notifications through MeApiClient with the stored secure preferences, asking
 * for at most 80 per call.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.UserNotification
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class NotificationsRefresh(
    private val securePrefs: SecurePrefs,
) {
    operator fun invoke(): List<UserNotification> =
        MeApiClient.fetchNotifications(securePrefs, limit = 80)
}
