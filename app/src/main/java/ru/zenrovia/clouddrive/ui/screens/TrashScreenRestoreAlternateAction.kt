/*
 * Bundles one trash item and the screen's shared state holders into a no-argument function that
 * starts a restore when called. Because the class is itself a () -> Unit, an instance can be
 * handed straight to any onClick parameter.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Forwards exactly the same arguments as TrashScreenRestoreAction, so both entry points restore
 * the item the same way.
 */
internal class TrashScreenRestoreAlternateAction(
    private val item: TrashItem,
    private val scope: CoroutineScope,
    private val context: Context,
    private val securePrefs: SecurePrefs,
    private val enrolled: Boolean,
    private val itemsState: MutableState<List<TrashItem>>,
    private val statusTextState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val retentionDaysState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The state arguments are the holders themselves, so restore receives the live list,
        // status, loading flag and retention days rather than copies of their values.
        restore(
            scope = scope,
            context = context,
            securePrefs = securePrefs,
            enrolled = enrolled,
            items = itemsState,
            statusText = statusTextState,
            loading = loadingState,
            retentionDays = retentionDaysState,
            item = item,
        )
    }
}
