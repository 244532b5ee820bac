/*
 * Shows the favorites screen as a navigation destination, giving it only the shared secure
 * preferences.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.FavoritesScreen

internal class FavoritesRoute(
    private val securePrefs: SecurePrefs,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // This route gives the screen no navigation callbacks, unlike the other routes here.
        FavoritesScreen(securePrefs = securePrefs)
    }
}
