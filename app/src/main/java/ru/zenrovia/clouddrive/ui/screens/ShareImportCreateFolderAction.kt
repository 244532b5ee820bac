/*
 * Wraps the share-import create-folder step as a no-argument callback. The constructor captures
 * the coroutine scope, the dialog's name and open flags, the loading, error, status and
 * folder-list states, the parent id, the shared URIs and the path line. Each invoke passes all of
 * them unchanged to createFolder.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class ShareImportCreateFolderAction(
    private val scope: CoroutineScope,
    private val newFolderName: MutableState<String>,
    private val createFolderOpen: MutableState<Boolean>,
    private val securePrefs: SecurePrefs,
    private val parentId: Int?,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val shareUris: List<Uri>,
    private val pathLine: String,
    private val folders: MutableState<List<TreeFolder>>,
    private val status: MutableState<String>,
) : Function0<Unit> {
    /**
     * The MutableState holders themselves are passed, not their values, so createFolder can read
     * and write the screen's live state on every call.
     */
    override fun invoke() {
        createFolder(
            scope,
            newFolderName,
            createFolderOpen,
            securePrefs,
            parentId,
            loading,
            error,
            shareUris,
            pathLine,
            folders,
            status,
        )
    }
}
