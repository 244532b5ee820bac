/*
 * Shows the auto-sync settings screen for a back-stack entry. It passes the screen the shared
 * SecurePrefs and a back action that pops the navController's back stack.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.AutoSyncSettingsScreen

/** Экран настроек автозагрузки. */
internal class AutoSyncDestination(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The back lambda is remembered with navController as its key, so recompositions pass the
        // screen the same instance.
        AutoSyncSettingsScreen(
            securePrefs = securePrefs,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
