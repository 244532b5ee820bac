package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Binds the screen state so the caller passes only the issue ids. These are forwarded unchanged to
 * onItemsLoaded.
 */
internal class ItemsLoadedAction(private val scope: CoroutineScope, private val uploading: MutableState<Boolean>, private val context: Context, private val onFinished: Function0<Unit>, private val securePrefs: SecurePrefs, private val showUploadIssues: MutableState<Boolean>) : Function1<List<CloudItem>, Unit> {
    override operator fun invoke(ids: List<CloudItem>) {
        return onItemsLoaded(scope, uploading, context, onFinished, securePrefs, showUploadIssues, ids)
    }
}
