/*
 * Renders the profile screen with SecurePrefs. Back pops the stack, and the storage action opens
 * the "profile_storage" route through goSecondary, the same helper the More screen uses for its
 * sections.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.ProfileScreen

/** Экран «Профиль». */
internal class ProfileDestination(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Both lambdas are keyed on navController, so they stay unchanged across recompositions.
        ProfileScreen(
            securePrefs = securePrefs,
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenStorage = remember(navController) { { goSecondary(navController, "profile_storage") } },
        )
    }
}
