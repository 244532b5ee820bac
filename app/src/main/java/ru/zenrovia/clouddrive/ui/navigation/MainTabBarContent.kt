/*
 * Renders one NavigationBarItem per MainTab and highlights the tab whose route equals the current
 * route. A click navigates to that tab through goMain.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController

internal class MainTabBarContent(
    private val currentRoute: String?,
    private val navController: NavHostController,
) {
    /**
     * This is a RowScope extension operator, so callers invoke the instance inside the bar's row
     * lambda, where NavigationBarItem needs a RowScope.
     */
    @Composable
    operator fun RowScope.invoke() {
        MainTab.entries.forEach { tab ->
            val isSelected = currentRoute == tab.route
            NavigationBarItem(
                selected = isSelected,
                onClick = { goMain(navController, tab.route) },
                icon = { Icon(tab.icon, contentDescription = tab.label) },
                label = {
                    Text(
                        text = tab.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
            )
        }
    }
}
