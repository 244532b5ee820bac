/*
 * Defines the bottom-bar tabs, pairing each navigation route string with its visible label and
 * icon.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the left-to-right order in the bar, because MainTabBarContent iterates
 * entries. A route must equal the current route exactly for its tab to show as selected.
 */
internal enum class MainTab(val route: String, val label: String, val icon: ImageVector) {
    Photos("photos", "Фото", Icons.Outlined.PhotoLibrary),
    Feed("feed", "Лента", Icons.Outlined.DynamicFeed),
    Files("files", "Файлы", Icons.Outlined.Folder),
    Favorites("favorites", "Избранное", Icons.Outlined.FavoriteBorder),
    More("more", "Ещё", Icons.Outlined.Apps),
}
