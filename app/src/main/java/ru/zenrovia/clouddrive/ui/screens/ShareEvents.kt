/*
 * Returns the event list of one share, looked up by its id, through a plain non-suspending call;
 * sendShareEmail runs it on Dispatchers.IO.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareEventInfo
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

internal fun fetchShareEvents(securePrefs: SecurePrefs, current: ShareInfo): List<ShareEventInfo> =
    MeApiClient.listShareEvents(securePrefs, current.id)
