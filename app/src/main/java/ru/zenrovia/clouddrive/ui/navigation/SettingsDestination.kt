package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.SettingsScreen
import ru.zenrovia.clouddrive.ui.theme.ThemeMode

/** Экран «Настройки». */
internal class SettingsDestination(
    private val securePrefs: SecurePrefs,
    private val onThemeModeChange: (ThemeMode) -> Unit,
    private val navController: NavHostController,
    private val enrolled: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // All callbacks are keyed on navController only. The unenroll callback reads enrolled
        // through this instance's field.
        SettingsScreen(
            securePrefs = securePrefs,
            onThemeModeChange = onThemeModeChange,
            onOpenAutoSync = remember(navController) { { goSecondary(navController, "auto_sync") } },
            // Settings opens only while enrolled; binding again means showing the enroll screen.
            onOpenEnroll = remember(navController) { { enrolled.value = false } },
            onUnenrolled = remember(navController) {
                {
                    // Возврат на вкладку «Файлы» и сброс флага enrolled.
                    navController.popBackStack(MainTab.Files.route, inclusive = false)
                    // Cleared whether or not the pop happened. With inclusive = false the Files
                    // entry stays; if Files is absent, popBackStack returns false and pops
                    // nothing.
                    enrolled.value = false
                }
            },
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
