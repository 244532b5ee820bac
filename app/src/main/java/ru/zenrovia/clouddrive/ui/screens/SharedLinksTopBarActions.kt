/*
 * Draws the shared-links top-bar refresh button, which calls refreshSharedLinks with the screen's
 * MutableState holders. The button is disabled while loading is true. Because the holders
 * themselves are passed, refreshSharedLinks can update shares, statusText and loading.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

@Suppress("ComposableLambdaParameterNaming")
internal class SharedLinksTopBarActions(
    private val enrolled: Boolean,
    private val scope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val shares: MutableState<List<ShareInfo>>,
    private val statusText: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading loading.value subscribes this composable, so a change to loading recomposes it
        // and updates enabled.
        val enabled = !loading.value
        // The keys leave out the state holders. The lambda reads them through this class's fixed
        // fields, so it always sees their current values.
        val refreshAction = remember(enrolled, scope, securePrefs, context) {
            {
                refreshSharedLinks(
                    enrolled = enrolled,
                    scope = scope,
                    shares = shares,
                    statusText = statusText,
                    loading = loading,
                    context = context,
                    securePrefs = securePrefs,
                )
            }
        }

        IconButton(
            onClick = refreshAction,
            enabled = enabled,
        ) {
            // A plain letter label is used instead of an icon.
            Text("R")
        }
    }
}
