/*
 * Shows the main files screen and turns its four open actions into calls to goSecondary. Each call
 * gets the shared controller and a fixed route string for trash, offline, uploads or profile.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.FilesScreen

internal class FilesRoute(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FilesScreen(
            securePrefs = securePrefs,
            onOpenTrash = { goSecondary(navController, "trash") },
            onOpenOffline = { goSecondary(navController, "offline") },
            onOpenUploads = { goSecondary(navController, "uploads") },
            onOpenProfile = { goSecondary(navController, "profile") },
        )
    }
}
