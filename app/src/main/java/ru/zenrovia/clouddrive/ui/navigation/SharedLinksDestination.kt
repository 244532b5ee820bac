/*
 * Adapts SharedLinksScreen to a navigation destination. Invoked with a back stack entry, it passes
 * the stored prefs to the screen and pops the back stack when the screen asks to go back.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.SharedLinksScreen

internal class SharedLinksDestination(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SharedLinksScreen(
            prefs = securePrefs,
            onBack = { navController.popBackStack() },
        )
    }
}
