/*
 * Downloads a whole folder as one archive into dest through MeApiClient and returns the File that
 * the client gives back.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableIntState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun downloadFolderZip(
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    resource: BrowserResource,
    dest: File,
    progress: MutableIntState
): File {
    // Unlike the single-file download, no Context is passed here; progress and cancellation are
    // tied to the Compose state and scope in the same way.
    return MeApiClient.downloadFolderArchive(
        prefs = securePrefs,
        folderId = resource.id,
        dest = dest,
        onProgress = { value -> progress.intValue = value.toInt() },
        isCancelled = { !scope.isActive }
    )
}
