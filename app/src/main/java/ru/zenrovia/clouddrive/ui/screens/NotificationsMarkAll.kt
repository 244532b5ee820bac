/*
 * Wraps one call that sends the given unread notification IDs to
 * MeApiClient.markNotificationsRead, using the stored secure preferences.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class NotificationsMarkAll(
    private val securePrefs: SecurePrefs,
    private val unread: List<Long>,
) {
    operator fun invoke() {
        MeApiClient.markNotificationsRead(securePrefs, unread)
    }
}
