package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Binds the screen state once, so the caller supplies only the issue ids. The ids are passed
 * unchanged to onRenameFromDetail.
 */
internal class RenameFromDetailAction(private val issueDetailId: MutableState<String?>, private val scope: CoroutineScope, private val uploading: MutableState<Boolean>, private val context: Context, private val onFinished: Function0<Unit>, private val securePrefs: SecurePrefs, private val showUploadIssues: MutableState<Boolean>) : Function1<List<String>, Unit> {
    override operator fun invoke(ids: List<String>) {
        return onRenameFromDetail(issueDetailId, scope, uploading, context, onFinished, securePrefs, showUploadIssues, ids)
    }
}
