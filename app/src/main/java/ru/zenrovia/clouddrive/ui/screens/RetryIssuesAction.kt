package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Captures no issue-id state, unlike the folder callbacks. The ids are forwarded
 * unchanged to onTargetsLoaded.
 */
internal class TargetsLoadedAction(private val scope: CoroutineScope, private val uploading: MutableState<Boolean>, private val context: Context, private val onFinished: Function0<Unit>, private val securePrefs: SecurePrefs, private val showUploadIssues: MutableState<Boolean>) : Function1<List<MediaCollectionSummary>, Unit> {
    override operator fun invoke(ids: List<MediaCollectionSummary>) {
        return onTargetsLoaded(scope, uploading, context, onFinished, securePrefs, showUploadIssues, ids)
    }
}
