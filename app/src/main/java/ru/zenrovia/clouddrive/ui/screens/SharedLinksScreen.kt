/*
 * Lists the user's public share links, with pull-to-refresh, top-bar actions and a confirm dialog
 * for revoking a link. All loading goes through refreshSharedLinks, which the initial effect, the
 * pull gesture and a successful revoke call. It writes shares, statusText and loading, which the
 * box content and the refresh indicator read. A non-null revokeTarget, which the box content also
 * receives, opens the dialog. Confirming clears the target, revokes the link on the IO dispatcher
 * and reloads.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.CloudScaffold
import ru.zenrovia.clouddrive.ui.components.SectionCard

/** Экран «Мои ссылки»: публичные ссылки пользователя, копирование и отзыв. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedLinksScreen(prefs: SecurePrefs, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // enrolled is a plain read of prefs on each recomposition. The effect below restarts only when
    // a recomposition sees a different value.
    val enrolled = prefs.isEnrolled
    val loading = remember { mutableStateOf(false) }
    val shares = remember { mutableStateOf<List<ShareInfo>>(emptyList()) }
    val statusText = remember { mutableStateOf("") }
    val revokeTarget = remember { mutableStateOf<ShareInfo?>(null) }

    LaunchedEffect(enrolled) {
        // refreshSharedLinks launches into the screen's scope and returns at once. The load is
        // therefore not tied to this effect and is not cancelled if enrolled changes.
        refreshSharedLinks(enrolled, scope, shares, statusText, loading, context, prefs)
    }

    // The top bar's actions receive the same scope, prefs and state holders as the list.
    CloudScaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Мои ссылки", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) },
                navigationIcon = { SharedLinksBackButton(onBack)() },
                actions = { SharedLinksTopBarActions(enrolled, scope, prefs, context, loading, shares, statusText)(this) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.95f),
                ),
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = loading.value,
            onRefresh = { refreshSharedLinks(enrolled, scope, shares, statusText, loading, context, prefs) },
            modifier = Modifier.fillMaxSize(),
            content = sharedLinksBoxContent(padding, enrolled, context, statusText, shares, revokeTarget),
        )
    }

    // Подтверждение отзыва ссылки.
    revokeTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { revokeTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    revokeTarget.value = null
                    scope.launch {
                        // The dialog is already closed by this point, so a failure shows only
                        // through statusText and a long toast. The link to revoke was captured by
                        // let, so clearing revokeTarget does not lose it.
                        try {
                            // The JSON response is ignored. The revoke counts as successful
                            // whenever no exception is thrown.
                            withContext(Dispatchers.IO) { revokeShare(prefs, target) }
                            Toast.makeText(context, "Ссылка отозвана", Toast.LENGTH_SHORT).show()
                            // The reload replaces the status with "Загружаем ссылки…" and then
                            // with the new count.
                            refreshSharedLinks(enrolled, scope, shares, statusText, loading, context, prefs)
                        } catch (e: Exception) {
                            statusText.value = e.message ?: "Ошибка отзыва ссылки"
                            Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Отозвать", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { revokeTarget.value = null }) { Text("Отмена") }
            },
            title = { Text("Отозвать ссылку?") },
            text = { Text("Ссылка перестанет открываться.") },
        )
    }
}

/** Загружает ссылки пользователя; без привязки список очищается и запрос не идёт. */
internal fun refreshSharedLinks(
    enrolled: Boolean,
    scope: CoroutineScope,
    shares: MutableState<List<ShareInfo>>,
    statusText: MutableState<String>,
    loading: MutableState<Boolean>,
    context: Context,
    securePrefs: SecurePrefs,
) {
    // When not enrolled it returns before loading is touched, so the indicator never shows and any
    // earlier list is emptied.
    if (!enrolled) {
        shares.value = emptyList()
        statusText.value = "Устройство не привязано. Откройте «Профиль»."
        return
    }
    // Setting loading to true shows the PullToRefreshBox indicator until the finally block clears
    // it.
    loading.value = true
    statusText.value = "Загружаем ссылки…"
    scope.launch {
        try {
            shares.value = withContext(Dispatchers.IO) { loadMyShares(securePrefs) }
            // Three links give "Ссылок: 3", and an empty result gives "Ссылок нет".
            statusText.value = if (shares.value.isEmpty()) "Ссылок нет" else "Ссылок: ${shares.value.size}"
        } catch (e: Exception) {
            // On failure shares keeps its previous value, so the old list stays visible under the
            // error.
            statusText.value = e.message ?: "Ошибка загрузки ссылок"
            Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
        } finally {
            // Runs on both outcomes, so the refresh indicator always stops.
            loading.value = false
        }
    }
}

/**
 * Static card with the same message that refreshSharedLinks sets when the device is not enrolled.
 */
@Composable
internal fun SharedLinksNotEnrolled() {
    SectionCard { Text("Устройство не привязано. Откройте «Профиль».", style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Static card. Its text differs from the "Ссылок нет" status line set after an empty load.
 */
@Composable
internal fun SharedLinksEmpty() {
    SectionCard { Text("У вас пока нет ссылок", style = MaterialTheme.typography.bodyMedium) }
}
