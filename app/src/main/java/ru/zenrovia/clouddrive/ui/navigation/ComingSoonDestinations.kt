/*
 * Supplies placeholder content for the Photos and Feed tabs. Each value is a lambda typed to match
 * the content parameter of a navigation-compose destination, so it can be passed straight into a
 * graph entry. Both render ComingSoonScreen with a fixed title, message and icon.
 */
package ru.zenrovia.clouddrive.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.zenrovia.clouddrive.ui.screens.ComingSoonScreen

object ComingSoonDestinations {
    /**
     * The title and icon repeat those of MainTab.Photos, and the message sends users to the Files
     * section for now.
     */
    internal val photos: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = @Composable
        { backStackEntry ->
            ComingSoonScreen(
                title = "Фото",
                message = "Галерея изображений с Диска появится в следующей волне. Пока смотрите фото в разделе «Файлы».",
                icon = Icons.Outlined.PhotoLibrary,
            )
        }

    internal val feed: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = @Composable
        { backStackEntry ->
            ComingSoonScreen(
                title = "Лента",
                message = "Лента по дате загрузки на сервер — в дорожной карте. Здесь будут файлы, фото и видео.",
                icon = Icons.Outlined.DynamicFeed,
            )
        }

}
