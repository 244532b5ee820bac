/*
 * Hosts the Compose UI and turns incoming intents into observable state for the navigation host.
 * Enroll deep links and shared file URIs are parsed from the launch intent and again in
 * onNewIntent. MainContent reads that state, and the navigation host clears it through callbacks
 * once it has been handled. The theme mode lives in remembered state that is seeded from the
 * secure preferences.
 */
package ru.zenrovia.clouddrive

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.zenrovia.clouddrive.ui.navigation.CloudDriveNavHost
import ru.zenrovia.clouddrive.ui.theme.CloudDriveTheme
import ru.zenrovia.clouddrive.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {
    // Входящие deep-link clouddrive://enroll?…. Обрабатывается и при
    // холодном запуске (intent в onCreate), и через onNewIntent.
    private val pendingEnrollUri: MutableState<String?> = mutableStateOf(null)

    // Внешний share-intent (ACTION_SEND / ACTION_SEND_MULTIPLE) —
    // пользователь выбрал файл на телефоне.
    private val pendingShareUris: MutableState<List<Uri>> = mutableStateOf(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        pendingEnrollUri.value = extractEnrollUri(intent)
        pendingShareUris.value = extractShareUris(intent)
        val app = application as CloudDriveApp
        // The updates flag is read only from the launch intent, so a later intent carrying it
        // changes nothing.
        val openUpdates = intent?.getBooleanExtra("open_updates", false) ?: false
        setContent {
            // remember keeps this value across recompositions, and onThemeModeChange replaces it
            // so the theme switches without recreating the activity.
            val themeMode = remember { mutableStateOf(ThemeMode.fromStorage(app.securePrefs.themeMode)) }
            CloudDriveTheme(themeMode.value) {
                MainContent(
                    app = app,
                    openUpdates = openUpdates,
                    host = this,
                    pendingEnrollUri = pendingEnrollUri,
                    pendingShareUris = pendingShareUris,
                    themeMode = themeMode,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Always overwritten, so a non-enroll intent clears any enroll link still pending.
        pendingEnrollUri.value = extractEnrollUri(intent)
        val shared = extractShareUris(intent)
        // Replaced only when the new intent carries files, so an unrelated intent does not drop a
        // share that has not been consumed yet.
        if (shared.isNotEmpty()) pendingShareUris.value = shared
    }

    /** Извлекает clouddrive://enroll?… из intent (или null, если это не наша ссылка). */
    private fun extractEnrollUri(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (!data.scheme.equals("clouddrive", ignoreCase = true)) return null
        if (!data.host.equals("enroll", ignoreCase = true)) return null
        return data.toString()
    }

    /** Достаёт файлы из внешнего share-intent (ACTION_SEND / ACTION_SEND_MULTIPLE). */
    private fun extractShareUris(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()
        // Any other action, including the view intent that carries an enroll link, yields an empty
        // list.
        return when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(readStreamExtra(intent))
            Intent.ACTION_SEND_MULTIPLE -> readStreamListExtra(intent)
            else -> emptyList()
        }
    }

    /**
     * API 33 and later use the typed overload, and older releases use a safe cast, so a non-Uri
     * extra gives null.
     */
    private fun readStreamExtra(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
        }

    /**
     * A missing extra becomes an empty list and null entries are dropped.
     */
    private fun readStreamListExtra(intent: Intent): List<Uri> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        }.orEmpty().filterNotNull()
}

/**
 * Корень UI: отдаёт NavHost-у состояние активности (deep link, share, флаг обновлений) и
 * принимает от него смену темы и «ссылка применена».
 */
@Composable
fun MainContent(
    app: CloudDriveApp,
    openUpdates: Boolean,
    host: ComponentActivity,
    pendingEnrollUri: MutableState<String?>,
    pendingShareUris: MutableState<List<Uri>>,
    themeMode: MutableState<ThemeMode>,
) {
    // Reading .value here makes a change to the pending link or share list recompose the host with
    // the new value.
    CloudDriveNavHost(
        securePrefs = app.securePrefs,
        initialOpenUpdates = openUpdates,
        enrollPrefill = pendingEnrollUri.value,
        onEnrollCancel = { pendingEnrollUri.value = null },
        pendingShareUris = pendingShareUris.value,
        onPendingShareConsumed = { pendingShareUris.value = emptyList() },
        onThemeModeChange = { themeMode.value = it },
    )
}
