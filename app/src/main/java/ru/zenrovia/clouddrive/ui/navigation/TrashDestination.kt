/*
 * Renders the trash screen with the shared SecurePrefs. The only navigation it offers is back,
 * which pops the navController's back stack.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.TrashScreen

/** Экран «Корзина». */
internal class TrashDestination(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The remember call, keyed on navController, keeps one back lambda across recompositions.
        TrashScreen(
            securePrefs = securePrefs,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
