/*
 * Renders the device-binding section of a settings column, choosing from the enrolled flag between
 * an unbind action and a bind entry point. When enrolled, it shows the stored server URL and an
 * item that clears credentials through SecurePrefs, then calls onUnenrolled. Otherwise it shows a
 * warning and an item that hands off to onOpenEnroll. The caller owns the enrolled state and must
 * update it from these callbacks, since the code never reads enrollment from SecurePrefs.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.SoftLabel

/**
 * Declared on ColumnScope so it can only be called inside a Column, where its title, label and
 * item stack vertically.
 */
@Composable
internal fun ColumnScope.DeviceSectionContent(
    enrolled: Boolean,
    securePrefs: SecurePrefs,
    onUnenrolled: () -> Unit,
    onOpenEnroll: () -> Unit,
) {
    androidx.compose.material3.Text(
        text = "Устройство",
        style = MaterialTheme.typography.titleMedium,
    )
    // The branch changes only when the caller passes a new flag, so clearing credentials alone
    // does not redraw this section.
    if (enrolled) {
        SoftLabel(
            text = "Устройство привязано к ${securePrefs.serverUrl}. Повторная привязка не нужна.",
            3,
        )
        ListItem(
            headlineContent = { androidx.compose.material3.Text("Отвязать устройство") },
            modifier = Modifier.clickable {
                // Drop the stored device credentials before notifying the caller
                securePrefs.clearDeviceCredentials()
                // The caller is expected to set enrolled to false here, which recomposes into the
                // unbound branch below.
                onUnenrolled()
            },
            supportingContent = {
                androidx.compose.material3.Text("Удалить данные привязки с этого устройства")
            },
            leadingContent = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Logout,
                    contentDescription = null,
                )
            },
        )
    } else {
        SoftLabel(text = "Устройство не привязано — приложение недоступно без привязки.")
        ListItem(
            headlineContent = { androidx.compose.material3.Text("Привязать устройство") },
            modifier = Modifier.clickable(onClick = onOpenEnroll),
            leadingContent = {
                Icon(
                    imageVector = Icons.Filled.Smartphone,
                    contentDescription = null,
                )
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                )
            },
        )
    }
}
