package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.Composable
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction

/** «О приложении»: сборка, устройство и обновления (те же разделы, что на экране диагностики). */
@Composable
fun AboutScreen(securePrefs: SecurePrefs, onBack: () -> Unit) =
    ScreenScaffold(title = "О приложении", subtitle = "Версия клиента, обновления и сведения об устройстве") {
        SecondaryAction("Назад", onClick = onBack)
        DiagnosticsSection(securePrefs)
    }
