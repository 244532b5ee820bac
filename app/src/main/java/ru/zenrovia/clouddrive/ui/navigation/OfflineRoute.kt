/*
 * Shows the offline screen, whose only hook is a back action that pops the current stack entry; no
 * preferences are needed.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.ui.screens.OfflineScreen

internal class OfflineRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        OfflineScreen(onBack = { navController.popBackStack() })
    }
}
