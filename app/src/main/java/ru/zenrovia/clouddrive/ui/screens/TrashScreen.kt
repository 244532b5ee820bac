package ru.zenrovia.clouddrive.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.R
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.api.TrashResult
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.CloudScaffold

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashScreen(securePrefs: SecurePrefs, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val enrolled = securePrefs.isEnrolled()

    var items by remember { mutableStateOf<List<TrashItem>>(emptyList()) }
    // Holds 30 until the first successful load replaces it with the server value.
    var retentionDays by remember { mutableStateOf(30) }
    var loading by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("") }
    // Один диалог на весь экран.
    var purgeTarget by remember { mutableStateOf<TrashItem?>(null) }

    // When the device is not enrolled, the list is cleared and no request is made. The loading
    // flag is left untouched in that case.
    fun refresh() {
        if (!enrolled) {
            items = emptyList()
            statusText = "Устройство не привязано. Откройте «Профиль»."
            return
        }
        loading = true
        statusText = "Загружаем корзину…"
        scope.launch {
            try {
                val result: TrashResult = withContext(Dispatchers.IO) { fetchTrash(securePrefs) }
                // Folders come before files in the shown order.
                items = result.folders + result.files
                retentionDays = result.retentionDays
                statusText = if (items.isEmpty()) "Корзина пуста" else "${items.size} элементов"
            } catch (e: Exception) {
                // On failure the previous items stay on screen. The exception text is shown when
                // present, otherwise a fixed message.
                statusText = e.message ?: "Ошибка загрузки корзины"
                Toast.makeText(context, statusText, Toast.LENGTH_LONG).show()
            } finally {
                // Runs in finally so the spinner and refresh button are released on success, error
                // or cancellation.
                loading = false
            }
        }
    }

    // Keyed on enrolled, so the first composition loads once and a change in enrollment loads
    // again.
    LaunchedEffect(enrolled) {
        refresh()
    }

    CloudScaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = "Корзина",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    if (onBack != null) {
                        // The back button is drawn only when a handler is passed in.
                        IconButton(onClick = onBack) {
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_back_24),
                                contentDescription = "Назад",
                            )
                        }
                    }
                },
                actions = {
                    IconButton(
                        enabled = !loading,
                        onClick = {
                            refresh()
                        },
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_refresh_24),
                            contentDescription = "Обновить",
                        )
                    }
                },
                // Top bar на 95% фона.
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.95f),
                ),
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = {
                refresh()
            },
            modifier = Modifier.fillMaxSize(),
        ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .tabletContentWidth(maxWidth = 720.dp, horizontalPadding = 0.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This row also shows while the first load is still running or after a failed one,
            // because items is empty then. statusText is tracked separately.
            if (items.isEmpty()) {
                item {
                    Text(
                        text = "Корзина пуста",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }

            // Folders and files are merged into one list, so an id alone could repeat across
            // kinds. The key adds the kind because LazyColumn throws on duplicate keys.
            items(items, key = { "${it.id}:${it.kind}" }) { item ->
                TrashCloudItem(
                    item = item,
                    onRestore = {
                        scope.launch {
                            try {
                                // The network call runs on IO. Toasts and state writes stay on the
                                // main thread.
                                withContext(Dispatchers.IO) { restoreItem(item, securePrefs) }
                                Toast.makeText(
                                    context,
                                    "Восстановлено",
                                    Toast.LENGTH_SHORT,
                                ).show()
                                // Runs after withContext returns, so refresh starts back on the
                                // scope's main dispatcher, like the toast before it.
                                refresh()
                            } catch (e: Exception) {
                                val msg = e.message ?: "Ошибка восстановления"
                                statusText = msg
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    onPurge = { purgeTarget = item },
                )
            }
        }
        }
    }

    // Подтверждение безвозвратного удаления элемента.
    purgeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { purgeTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        purgeTarget = null
                        scope.launch {
                            // The dialog is closed before the coroutine starts. The item stays
                            // reachable through the captured target, not through purgeTarget,
                            // which is already null.
                            try {
                                withContext(Dispatchers.IO) { purgeItem(target, securePrefs) }
                                Toast.makeText(context, "Удалено навсегда", Toast.LENGTH_SHORT).show()
                                // The list is reloaded from the server instead of dropping the
                                // item locally, so the count and status text come from fresh data.
                                refresh()
                            } catch (e: Exception) {
                                val msg = e.message ?: "Ошибка очистки"
                                statusText = msg
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                ) { Text("Удалить навсегда", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { purgeTarget = null }) { Text("Отмена") }
            },
            title = { Text("Удалить навсегда?") },
            text = {
                Column {
                    // Long names are cut to four lines with an ellipsis so the buttons stay
                    // visible.
                    Text(
                        text = "Элемент «${target.name}» будет очищен без возможности восстановления.",
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
        )
    }
}
