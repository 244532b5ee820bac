/*
 * Draws the trash screen's refresh button in the top bar. Calling the object as a composable reads
 * the shared loading flag and builds a click handler that passes the screen's state holders to
 * refresh. The button is disabled while loading is true.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.security.SecurePrefs

internal class TrashScreenActions(
    private val enrolled: Boolean,
    private val scope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<TrashItem>>,
    private val statusTextState: MutableState<String>,
    private val retentionDaysState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading loadingState.value during composition subscribes this button to that state, so
        // it recomposes and toggles enabled whenever the flag changes.
        val loading = loadingState.value
        // The handler is cached across recompositions and rebuilt only when enrolled, scope,
        // securePrefs or context change. The state holders are not keys.
        val onClick: () -> Unit = remember(enrolled, scope, securePrefs, context) {
            {
                refresh(
                    enrolled = enrolled,
                    scope = scope,
                    items = itemsState,
                    statusText = statusTextState,
                    loading = loadingState,
                    context = context,
                    securePrefs = securePrefs,
                    retentionDays = retentionDaysState,
                )
            }
        }
        TextButton(
            enabled = !loading,
            onClick = onClick,
            content = TrashTopBarButtonContent.refresh,
        )
    }
}
