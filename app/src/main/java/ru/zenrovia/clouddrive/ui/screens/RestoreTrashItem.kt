/*
 * Restores one trash entry by choosing the folder or file restore call from the item's type, and
 * returns the server's JSON reply.
 */
package ru.zenrovia.clouddrive.ui.screens

import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun restoreTrashItem(
    item: TrashItem,
    securePrefs: SecurePrefs
): JSONObject =
    if (item.type == "folder") {
        MeApiClient.restoreTrashFolder(
            securePrefs,
            item.id
        )
    } else {
        // Any type other than exactly "folder" takes the file restore call, including unexpected
        // values.
        MeApiClient.restoreTrashFile(
            securePrefs,
            item.id
        )
    }
