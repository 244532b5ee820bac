/*
 * Downloads one file's content by resource id into dest through MeApiClient and returns the File
 * that the client hands back.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun downloadAndOpen(
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    resource: BrowserResource,
    dest: File,
    context: Context,
    progress: MutableIntState
): File {
    // Each progress value goes through toInt into the Compose state, and cancellation is reported
    // once the passed scope stops being active.
    return MeApiClient.downloadFile(
        prefs = securePrefs,
        fileId = resource.id,
        dest = dest,
        onProgress = { value -> progress.intValue = value.toInt() },
        isCancelled = { !scope.isActive },
        context = context
    )
}
