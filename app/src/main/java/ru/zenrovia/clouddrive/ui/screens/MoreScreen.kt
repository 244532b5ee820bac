/*
 * Builds the "More" tab: a titled scaffold with one card of navigation rows and a separate button
 * back to the files. The screen keeps no state and navigates nowhere itself. Each row and the
 * button only call the callback the caller passed in.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard

/** Вкладка «Ещё»: переходы в разделы, которых нет в нижней панели. */
@Composable
fun MoreScreen(
    onOpenProfile: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTrash: () -> Unit,
    onOpenShared: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenAbout: () -> Unit,
    onGoFiles: () -> Unit,
) {
    ScreenScaffold(title = "Ещё", subtitle = "Профиль, настройки и другие разделы") {
        // The six rows share one card and appear in the order listed. A new section needs both a
        // new callback parameter and a MoreItem line here.
        SectionCard {
            MoreItem("Профиль", Icons.Outlined.Person, onOpenProfile)
            MoreItem("Настройки", Icons.Outlined.Settings, onOpenSettings)
            MoreItem("Корзина", Icons.Outlined.Delete, onOpenTrash)
            MoreItem("Общие ссылки", Icons.Outlined.Link, onOpenShared)
            MoreItem("Уведомления", Icons.Outlined.Notifications, onOpenNotifications)
            MoreItem("О приложении", Icons.Outlined.Info, onOpenAbout)
        }
        // The "К файлам" button sits outside the card, below all six rows, and calls onGoFiles.
        SecondaryAction("К файлам", onClick = onGoFiles)
    }
}

@Composable
private fun MoreItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The clickable modifier covers the whole list item, so a tap on the icon or the label fires
    // onClick. The icon has no content description, so only the label text describes the row.
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
