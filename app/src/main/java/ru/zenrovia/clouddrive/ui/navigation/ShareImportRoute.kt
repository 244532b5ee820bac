/*
 * Shows the import screen for URIs shared into the app. The URIs are held in a Compose state owned
 * outside this route, and both ways out clear that state before popping back.
 */
package ru.zenrovia.clouddrive.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.ShareImportScreen

internal class ShareImportRoute(
    private val securePrefs: SecurePrefs,
    private val navController: NavHostController,
    private val heldShareUris: MutableState<List<Uri>>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading value during composition subscribes this route, so it recomposes whenever the
        // held list is replaced.
        val uris = heldShareUris.value
        ShareImportScreen(
            securePrefs = securePrefs,
            shareUris = uris,
            onCancel = { heldShareUris.value = emptyList(); navController.popBackStack() },
            onFinished = { heldShareUris.value = emptyList(); navController.popBackStack() },
        )
    }
}
