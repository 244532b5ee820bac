package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableIntState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

private suspend fun downloadFolderZip(
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    resource: BrowserResource,
    dest: File,
    progress: MutableIntState
): File {
    // The archive download ends once the scope is inactive. Progress is converted with toInt, and
    // no context is passed, unlike downloadFile.
    return MeApiClient.downloadFolderArchive(
        securePrefs = securePrefs,
        folderId = resource.id,
        destinationFile = dest,
        onProgress = { value -> progress.intValue = value.toInt() },
        isCancelled = { !scope.isActive }
    )
}
