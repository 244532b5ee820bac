/*
 * Shows the notifications screen as a navigation destination. It passes the shared secure
 * preferences through and maps the screen's back action to a pop of the current stack entry.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.NotificationsScreen

internal class NotificationsRoute(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        NotificationsScreen(
            securePrefs = securePrefs,
            onBack      = { navController.popBackStack() },
        )
    }
}
