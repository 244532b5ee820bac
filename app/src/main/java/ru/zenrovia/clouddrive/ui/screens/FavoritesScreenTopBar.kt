/*
 * Builds the favorites screen's top app bar: FavoritesScreenTopBar draws a centered bar and passes
 * its actions row to FavoritesScreenTopBarActions, which shows a view-mode button and a refresh
 * button. The view-mode button only sets showViewOptionsDelegate to true, and
 * FavoritesViewModeIcon reads viewModeDelegate to choose its icon. A refresh click goes through
 * FavoritesRefreshAction, which passes every value it captured to refresh. The loading state is
 * shared: the refresh button is disabled while loadingDelegate is true, and refresh receives that
 * same holder.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.api.FavoriteItem
import ru.zenrovia.clouddrive.security.SecurePrefs

// topBar slot of FavoritesScreen: centered app bar with the view-mode and refresh actions.
internal class FavoritesScreenTopBar(
    private val enrolled: Boolean,
    private val scope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val showViewOptionsDelegate: MutableState<Boolean>,
    private val viewModeDelegate: MutableState<String>,
    private val loadingDelegate: MutableState<Boolean>,
    private val itemsDelegate: MutableState<List<FavoriteItem>>,
    private val statusTextDelegate: MutableState<String>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The background color at 95% opacity lets content behind the bar show through slightly.
        val topAppBarColors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.95f),
        )
        CenterAlignedTopAppBar(
            title = favoritesTopBarTitle,
            actions = {
                FavoritesScreenTopBarActions(
                    enrolled, scope, securePrefs, context,
                    showViewOptionsDelegate, viewModeDelegate, loadingDelegate,
                    itemsDelegate, statusTextDelegate,
                ).invoke(this)
            },
            colors = topAppBarColors,
        )
    }
}

// Actions of the app bar: view-mode switch and refresh button.
internal class FavoritesScreenTopBarActions(
    private val enrolled: Boolean,
    private val scope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val showViewOptionsDelegate: MutableState<Boolean>,
    private val viewModeDelegate: MutableState<String>,
    private val loadingDelegate: MutableState<Boolean>,
    private val itemsDelegate: MutableState<List<FavoriteItem>>,
    private val statusTextDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Because remember has no keys, this lambda is kept across recompositions and keeps the
        // showViewOptionsDelegate from the first composition, so a different holder passed later
        // is not used.
        val onShowViewOptions: () -> Unit = remember { { showViewOptionsDelegate.value = true } }
        IconButton(onClick = onShowViewOptions) {
            FavoritesViewModeIcon(viewModeDelegate).invoke()
        }
        // Reading loadingDelegate.value here makes this composable recompose when loading changes,
        // which switches the refresh button between enabled and disabled.
        val enabled = !loadingDelegate.value
        // The handler is created again only when enrolled, scope, securePrefs or context change.
        // The state holders are not keys, so the ones captured the first time are kept.
        val onRefresh = remember(enrolled, scope, securePrefs, context) {
            FavoritesRefreshAction(enrolled, scope, itemsDelegate, statusTextDelegate,
                loadingDelegate, securePrefs, context)
        }
        IconButton(
            onClick = onRefresh,
            enabled = enabled,
            content = favoritesRefreshIcon,
        )
    }
}

// Icon of the view-mode button: shows the mode the button switches to.
internal class FavoritesViewModeIcon(
    private val viewModeDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The match is exact: only "grid" shows the list icon, and any other value, including an
        // empty or unknown mode, shows the grid icon.
        val imageVector = if (viewModeDelegate.value == "grid") Icons.AutoMirrored.Outlined.ViewList
                          else Icons.Outlined.GridView
        Icon(imageVector, contentDescription = "Вид")
    }
}

// Reference to the screen's refresh function, used as the refresh button's click handler.
internal class FavoritesRefreshAction(
    private val enrolled: Boolean,
    private val scope: CoroutineScope,
    private val itemsDelegate: MutableState<List<FavoriteItem>>,
    private val statusTextDelegate: MutableState<String>,
    private val loadingDelegate: MutableState<Boolean>,
    private val securePrefs: SecurePrefs,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        refresh(enrolled, scope, itemsDelegate, statusTextDelegate, loadingDelegate, securePrefs, context)
    }
}
