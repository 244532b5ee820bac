/*
 * Renders the storage-usage screen, passing the shared SecurePrefs and a back action that pops the
 * navController's back stack.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.ProfileStorageScreen

/** Экран «Использование хранилища». */
internal class ProfileStorageDestination(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
) {
    /**
     * Because it is declared as an extension inside the class, a caller needs this destination as
     * a receiver and must already be inside an AnimatedContentScope.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        ProfileStorageScreen(
            securePrefs = securePrefs,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
