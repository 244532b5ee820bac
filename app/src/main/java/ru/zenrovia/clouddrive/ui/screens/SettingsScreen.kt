/*
 * Renders the settings screen, where each control writes its choice to SecurePrefs as soon as it
 * changes and also updates local Compose state so the screen redraws. SettingsScreen reads the
 * starting values from SecurePrefs and passes them down to the section composables. Those sections
 * call back with new values, which SettingsScreen stores in its remembered state. Navigation and
 * theme changes go out through the callback parameters, so the caller decides what happens next.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.SyncScheduler
import ru.zenrovia.clouddrive.ui.components.MetaRow
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard
import ru.zenrovia.clouddrive.ui.components.SoftLabel
import ru.zenrovia.clouddrive.ui.theme.ThemeMode

/**
 * Builds the screen from stacked cards. onThemeModeChange defaults to a no-op, so a caller that
 * omits it still has the theme saved to SecurePrefs but not applied until something else reads it.
 */
@Composable
fun SettingsScreen(
    securePrefs: SecurePrefs,
    onThemeModeChange: (ThemeMode) -> Unit = {},
    onOpenAutoSync: () -> Unit,
    onOpenEnroll: () -> Unit,
    onUnenrolled: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // remember has no keys, so SecurePrefs is read only once, when the screen enters composition;
    // after that these three vars hold the values and the click handlers below keep them in step
    // with the stored ones.
    var themeMode by remember { mutableStateOf(ThemeMode.fromStorage(securePrefs.themeMode)) }
    var backgroundSyncEnabled by remember { mutableStateOf(securePrefs.backgroundSyncEnabled) }
    var autoWifiOnly by remember { mutableStateOf(securePrefs.autoSyncWifiOnly) }
    // Unlike the vars above, these are read fresh from SecurePrefs on every recomposition and are
    // not state, so a change to them does not by itself recompose the screen.
    val isEnrolled = securePrefs.isEnrolled
    val lastBackgroundSyncAt = securePrefs.lastBackgroundSyncAt
    val lastBackgroundSyncStatus = securePrefs.lastBackgroundSyncStatus

    ScreenScaffold(
        title = "Настройки",
        subtitle = "Оформление, синхронизация, обновления и устройство",
    ) {
        // The back button appears only when the caller supplies onBack; with the default null it
        // is omitted.
        if (onBack != null) {
            SecondaryAction("Назад", onClick = onBack)
        }

        SectionCard {
            Text("Оформление", style = MaterialTheme.typography.titleMedium)
            SoftLabel("Светлая, тёмная или как в системе")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips follow the declaration order of ThemeMode.entries. The when below is
                // exhaustive, so adding a ThemeMode constant will not compile until it gets a
                // label here.
                ThemeMode.entries.forEach { mode ->
                    val label = when (mode) {
                        ThemeMode.SYSTEM -> "Система"
                        ThemeMode.LIGHT -> "Светлая"
                        ThemeMode.DARK -> "Тёмная"
                    }
                    // onClick first updates the local selection, then stores the enum name, for
                    // example "DARK" for ThemeMode.DARK, which fromStorage reads back at the next
                    // launch, and only then notifies the caller.
                    FilterChip(
                        selected = themeMode == mode,
                        onClick = {
                            themeMode = mode
                            securePrefs.themeMode = mode.name
                            onThemeModeChange(mode)
                        },
                        label = {
                            Text(
                                text = label,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                }
            }
        }

        SectionCard {
            // The section receives values plus setter callbacks rather than the vars themselves;
            // without the callbacks the Switches would keep showing the old value after a tap.
            BackgroundSyncSection(
                backgroundSyncEnabled = backgroundSyncEnabled,
                autoWifiOnly = autoWifiOnly,
                lastBackgroundSyncAt = lastBackgroundSyncAt,
                lastBackgroundSyncStatus = lastBackgroundSyncStatus,
                securePrefs = securePrefs,
                context = context,
                onBackgroundSyncEnabledChange = { backgroundSyncEnabled = it },
                onAutoWifiOnlyChange = { autoWifiOnly = it },
            )
        }

        SectionCard {
            AutoSyncSection(onOpenAutoSync = onOpenAutoSync)
        }

        UpdatesSection(securePrefs = securePrefs)

        SectionCard {
            DeviceSectionContent(
                enrolled = isEnrolled,
                securePrefs = securePrefs,
                onUnenrolled = onUnenrolled,
                onOpenEnroll = onOpenEnroll,
            )
        }
    }
}

/** Фоновая синхронизация: вкл/выкл, только Wi‑Fi и итог последнего запуска. */
@Composable
private fun ColumnScope.BackgroundSyncSection(
    backgroundSyncEnabled: Boolean,
    autoWifiOnly: Boolean,
    lastBackgroundSyncAt: String?,
    lastBackgroundSyncStatus: String?,
    securePrefs: SecurePrefs,
    context: Context,
    onBackgroundSyncEnabledChange: (Boolean) -> Unit,
    onAutoWifiOnlyChange: (Boolean) -> Unit,
) {
    Text("Синхронизация", style = MaterialTheme.typography.titleMedium)
    SettingsSwitchRow("Фоновая синхронизация", backgroundSyncEnabled) {
        // The new value is written before SyncScheduler.ensureScheduled runs. That call receives
        // only the context, so it must find the setting elsewhere.
        securePrefs.backgroundSyncEnabled = it
        // Schedules the periodic work when on and cancels it when off.
        SyncScheduler.ensureScheduled(context)
        onBackgroundSyncEnabledChange(it)
    }
    SettingsSwitchRow("Только по Wi‑Fi", autoWifiOnly) {
        // Only the preference and the local state change here; unlike the toggle above, no
        // rescheduling is triggered.
        securePrefs.autoSyncWifiOnly = it
        onAutoWifiOnlyChange(it)
    }
    // A null timestamp or status, such as before any background run, is shown as a dash.
    MetaRow("Последний запуск", lastBackgroundSyncAt ?: "—")
    MetaRow("Итог", lastBackgroundSyncStatus ?: "—")
}

@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all remaining width through weight, which pushes the Switch to the end. The
    // Switch is fully controlled: it shows checked and changes only when the caller passes a new
    // value.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Ссылка на экран автозагрузки. */
@Composable
private fun ColumnScope.AutoSyncSection(onOpenAutoSync: () -> Unit) {
    Text("Автозагрузка", style = MaterialTheme.typography.titleMedium)
    SoftLabel("Фото с камеры и свои папки устройства")
    // The clickable modifier makes the whole row the tap target; both icons have no
    // contentDescription, so only the headline text is announced.
    ListItem(
        headlineContent = { Text("Настроить автозагрузку") },
        modifier = Modifier.clickable(onClick = onOpenAutoSync),
        leadingContent = { Icon(Icons.Outlined.Folder, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
    )
}
