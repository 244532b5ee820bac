/*
 * Builds a diagnostics screen from two cards inside a scaffold: a read-only card with build and
 * device details taken from SecurePrefs and Build, and an updates card driven by UpdateChecker. In
 * the updates card, remembered Compose state (busy, status, manifest, apkFile and progress) is
 * shared by checkOnly and downloadAndInstall. A check must run first, because download reads the
 * manifest the check stores. The busy flag disables the action buttons while either coroutine
 * runs. Network and file work runs on Dispatchers.IO, while status updates and toasts happen back
 * in the composition's coroutine scope.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.MetaRow
import ru.zenrovia.clouddrive.ui.components.PrimaryAction
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard
import ru.zenrovia.clouddrive.ui.components.SoftLabel
import ru.zenrovia.clouddrive.update.UpdateChecker
import ru.zenrovia.clouddrive.update.UpdateManifest
import ru.zenrovia.clouddrive.util.AppLog

/**
 * Wraps DiagnosticsSection in ScreenScaffold with a title and subtitle.
 */
@Composable
fun DiagnosticsScreen(securePrefs: SecurePrefs) = ScreenScaffold("Диагностика", "Версия клиента, обновления и сведения об устройстве") { DiagnosticsSection(securePrefs) }

@Composable
fun AboutVersionSection(securePrefs: SecurePrefs) {
    val context = LocalContext.current
    val pkg = context.packageName
    SectionCard {
        Text("Сборка", style = MaterialTheme.typography.titleMedium)
        MetaRow("Версия", "0.5.0-alpha.19")
        MetaRow("versionName", "0.5.0-alpha.19")
        MetaRow("versionCode", "50019")
        MetaRow("Пакет", pkg)
        MetaRow("SDK", "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
        // Enrollment, installId and the last check time are read from SecurePrefs on each
        // recomposition; a null lastUpdateCheck shows a dash.
        MetaRow("Привязка", if (securePrefs.isEnrolled) "да" else "нет")
        MetaRow("install_id", securePrefs.installId)
        MetaRow("Проверка обновлений", securePrefs.lastUpdateCheck ?: "—")
        MetaRow("Сборка", "release")
    }
}

@Composable
fun UpdatesSection(securePrefs: SecurePrefs) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The switch is seeded once from prefs; remember keeps this copy, so a change to the pref made
    // elsewhere shows only after the composable leaves and re-enters composition.
    var autoUpdate by remember { mutableStateOf(securePrefs.autoUpdateEnabled) }
    var status by remember { mutableStateOf("Готово к проверке обновлений") }
    var manifest by remember { mutableStateOf<UpdateManifest?>(null) }
    // Holds the last downloaded file so installation can be prompted again without downloading;
    // each new check clears it.
    var apkFile by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Download percentage written by the progress callback; mutableIntStateOf stores it without
    // boxing.
    var progress by remember { mutableIntStateOf(0) }
    // The result callback is empty: the outcome of the permission request is ignored, and the
    // request only asks.
    val notifyPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}

    // Asks for POST_NOTIFICATIONS only on API 33 and above, and only when it is not yet granted,
    // since older versions have no runtime notification permission.
    fun ensureNotifyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun checkOnly() {
        // Guards against re-entry; the same busy flag also disables the buttons.
        if (busy) return
        busy = true
        status = "Проверка…"
        scope.launch {
            try {
                val m = withContext(Dispatchers.IO) { UpdateChecker.check(securePrefs) }
                manifest = m
                // Clears the previous file because the new manifest may point to a different
                // artifact.
                apkFile = null
                status = if (m.updateAvailable) {
                    "Доступна ${m.latest}"
                } else {
                    "Установлена актуальная версия (0.5.0-alpha.19)"
                }
            } catch (e: Exception) {
                // Shows the exception message as the status, or generic text when the message is
                // null, and toasts the same text.
                status = e.message ?: "Ошибка проверки"
                AppLog.e("Проверка обновлений", e)
                Toast.makeText(context, status, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, failure and cancellation, so the buttons are always re-enabled.
                busy = false
            }
        }
    }

    fun downloadAndInstall() {
        // Returns silently when no check has run yet; the button is disabled in that case anyway.
        val m = manifest ?: return
        if (!m.updateAvailable || m.artifactUrl.isNullOrBlank()) {
            Toast.makeText(context, "Нет артефакта для загрузки", Toast.LENGTH_SHORT).show()
            return
        }
        // When installs are not allowed, this opens the settings and stops without downloading;
        // the user must press again after granting.
        if (!UpdateChecker.canInstallPackages(context)) {
            Toast.makeText(context, "Разрешите установку из этого источника", Toast.LENGTH_LONG).show()
            UpdateChecker.openInstallPermissionSettings(context)
            return
        }
        busy = true
        progress = 0
        status = "Скачивание ${m.latest}…"
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // The progress lambda writes Compose snapshot state from the IO thread, which
                    // snapshot state permits.
                    UpdateChecker.downloadAndVerify(context, m) { p -> progress = p }
                }
                apkFile = file
                status = "Готово к установке: ${m.latest}"
                // Runs after withContext returns, so the install prompt is started from the
                // scope's own dispatcher.
                UpdateChecker.promptInstall(context, file)
            } catch (e: Exception) {
                status = e.message ?: "Ошибка загрузки"
                AppLog.e("Загрузка обновления", e)
                Toast.makeText(context, status, Toast.LENGTH_LONG).show()
            } finally {
                busy = false
                // Resetting to 0 makes the next run start with the indeterminate bar.
                progress = 0
            }
        }
    }

    SectionCard {
        Text("Обновления", style = MaterialTheme.typography.titleMedium)
        SoftLabel("Автопроверка каждые 12 часов. По кнопке — проверка и установка APK.")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "Автообновление",
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            Switch(
                checked = autoUpdate,
                onCheckedChange = {
                    autoUpdate = it
                    securePrefs.autoUpdateEnabled = it
                    ensureNotifyPermission()
                    UpdateChecker.scheduleDaily(context)
                },
            )
        }
        SoftLabel(status, maxLines = 5)
        manifest?.let { m ->
            MetaRow("Сервер latest", m.latest.ifBlank { "—" })
            MetaRow("Нужно обновить", if (m.updateAvailable) "да" else "нет")
            m.updatedAt?.let { MetaRow("updated_at", it) }
            // Changelog is cut to 400 characters and at most 8 lines.
            m.changelog?.take(400)?.let { SoftLabel(it, maxLines = 8) }
        }
        // A determinate bar appears only for 1 to 99; for example, progress 45 draws 0.45f. At 0,
        // before the first callback, or at 100, the indeterminate bar shows while busy.
        if (busy && progress in 1..99) {
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
        } else if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        PrimaryAction("Проверить обновления", enabled = !busy, onClick = {
            ensureNotifyPermission()
            checkOnly()
        })
        PrimaryAction(
            "Скачать и установить",
            enabled = !busy && manifest?.updateAvailable == true,
            onClick = { downloadAndInstall() },
        )
        apkFile?.let { file ->
            SecondaryAction("Повторить установку", enabled = !busy, onClick = {
                UpdateChecker.promptInstall(context, file)
            })
        }
        // This button is always enabled, even while busy.
        SecondaryAction(
            "Разрешение установки APK",
            onClick = { UpdateChecker.openInstallPermissionSettings(context) },
        )
    }
}

@Composable
fun DiagnosticsSection(securePrefs: SecurePrefs) {
    // The build card is placed above the updates card.
    AboutVersionSection(securePrefs)
    UpdatesSection(securePrefs)
}
