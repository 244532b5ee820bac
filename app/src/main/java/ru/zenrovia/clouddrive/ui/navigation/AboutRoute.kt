/*
 * Shows the about screen as a navigation destination. It passes the shared secure preferences
 * through and turns the screen's back action into a pop of the navigation stack.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.AboutScreen

internal class AboutRoute(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AboutScreen(
            securePrefs = securePrefs,
            onBack      = { navController.popBackStack() },
        )
    }
}
