/*
 * Shows the uploads hub. Back pops the hub entry, and both offline actions pop it and then ask
 * goMain for the Files tab route.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.ui.screens.UploadsHubScreen

internal class UploadsHubRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        UploadsHubScreen(
            onBack = { navController.popBackStack() },
            onOpenOfflineFiles = {
                navController.popBackStack()
                goMain(navController, MainTab.Files.route)
            },
            onOpenOfflineDownloadPicker = {
                navController.popBackStack()
                goMain(navController, MainTab.Files.route)
            },
        )
    }
}
