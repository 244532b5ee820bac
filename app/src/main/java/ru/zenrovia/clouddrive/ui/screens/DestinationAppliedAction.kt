package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Wraps the screen state so it can be passed as a plain Boolean callback. The Boolean goes last in
 * the call to onDestinationApplied.
 */
internal class DestinationAppliedAction(private val issueId: String, private val uploading: MutableState<Boolean>, private val scope: CoroutineScope, private val destinationIssueId: MutableState<String?>, private val context: Context, private val onFinished: Function0<Unit>, private val securePrefs: SecurePrefs, private val showUploadIssues: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override operator fun invoke(replace: Boolean) {
        return onDestinationApplied(issueId, uploading, scope, destinationIssueId, context, onFinished, securePrefs, showUploadIssues, replace)
    }
}
