/*
 * Renders the "More" screen and turns each tap into navigation. Six section taps go through
 * goSecondary with a fixed route string. The files tap goes through goMain with the Files tab's
 * route. The class holds only navController.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.ui.screens.MoreScreen

/** Экран «Ещё»: переходы в разделы / возврат на «Файлы». */
internal class MoreDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Each callback is remembered with navController as its key, so recompositions reuse the
        // same lambdas until the controller itself changes.
        MoreScreen(
            onOpenProfile = remember(navController) { { goSecondary(navController, "profile") } },
            onOpenSettings = remember(navController) { { goSecondary(navController, "settings") } },
            onOpenTrash = remember(navController) { { goSecondary(navController, "trash") } },
            onOpenShared = remember(navController) { { goSecondary(navController, "shared") } },
            onOpenNotifications = remember(navController) { { goSecondary(navController, "notifications") } },
            onOpenAbout = remember(navController) { { goSecondary(navController, "about") } },
            onGoFiles = remember(navController) { { goMain(navController, MainTab.Files.route) } },
        )
    }
}
