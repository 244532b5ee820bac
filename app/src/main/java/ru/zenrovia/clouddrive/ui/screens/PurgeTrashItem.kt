/*
 * Permanently deletes one trash entry by choosing the folder or file purge call from the item's
 * type, and returns the server's JSON reply.
 */
package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun purgeTrashItem(
    item: TrashItem,
    securePrefs: SecurePrefs
): JSONObject =
    if (item.type == "folder") {
        MeApiClient.purgeTrashFolder(
            securePrefs,
            item.id
        )
    } else {
        // Any type other than exactly "folder" takes the file purge call, including unexpected
        // values.
        MeApiClient.purgeTrashFile(
            securePrefs,
            item.id
        )
    }
