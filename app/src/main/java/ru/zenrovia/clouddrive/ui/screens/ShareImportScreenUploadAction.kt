/*
 * Binds the share-import screen's state, the shared URIs and the target parent id, so the upload
 * button can take a no-argument callback; each call forwards all of them unchanged to uploadHere.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class ShareImportScreenUploadAction(private val shareUris: List<Uri>, private val scope: CoroutineScope, private val uploading: MutableState<Boolean>, private val progress: MutableIntState, private val error: MutableState<String?>, private val context: Context, private val securePrefs: SecurePrefs, private val pathLine: String, private val onFinished: Function0<Unit>, private val parentId: Int?, private val showUploadIssues: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        // The state holders are passed rather than their values, so uploadHere can update
        // uploading, progress, error and showUploadIssues for the screen.
        return uploadHere(shareUris, scope, uploading, progress, error, context, securePrefs, pathLine, onFinished, parentId, showUploadIssues)
    }
}
