/*
 * Shows the trash list with a top bar, pull-to-refresh and a confirmation dialog before an item is
 * purged for good. TrashScreen keeps every piece of screen state in remembered MutableState
 * holders and passes those holders to the top-level refresh function and the helper composables,
 * so they all read and write the same values. Loading runs again when enrollment changes, on
 * pull-to-refresh and after a successful purge. Network calls run on Dispatchers.IO, and state
 * updates happen back in the composition's coroutine scope.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.R
import ru.zenrovia.clouddrive.api.TrashItem
import ru.zenrovia.clouddrive.api.TrashResult
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.CloudScaffold

/**
 * The opt-in is required because CenterAlignedTopAppBar and PullToRefreshBox are experimental
 * Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashScreen(securePrefs: SecurePrefs, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is read again on each recomposition, and the LaunchedEffect below is keyed on it, so a
    // change in enrollment restarts loading.
    val enrolled = securePrefs.isEnrolled

    // The holders survive recomposition. The retention value stays at 30 until a load succeeds and
    // sets it.
    val itemsState = remember { mutableStateOf<List<TrashItem>>(emptyList()) }
    val retentionDaysState = remember { mutableStateOf(30) }
    val loadingState = remember { mutableStateOf(false) }
    val statusTextState = remember { mutableStateOf("") }
    // Один диалог на весь экран.
    val purgeTargetState = remember { mutableStateOf<TrashItem?>(null) }
    // These delegates read and write the same state objects that are passed to the helpers.
    var statusText by statusTextState
    var purgeTarget by purgeTargetState

    // This local wrapper fixes all eight arguments, so every call site reloads into the same
    // state.
    fun refresh() = refresh(enrolled, scope, itemsState, statusTextState, loadingState, context, securePrefs, retentionDaysState)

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
                navigationIcon = { TrashScreenNavigationIcon(onBack)() },
                actions = {
                    TrashScreenActions(enrolled, scope, securePrefs, context, loadingState, itemsState, statusTextState, retentionDaysState)(this)
                },
                // Top bar на 95% фона.
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.95f),
                ),
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = loadingState.value,
            onRefresh = {
                refresh()
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The dialog below is shown whenever purgeTargetState holds an item, and this content
            // receives that same state object.
            TrashScreenBoxContent(padding, enrolled, retentionDaysState, statusTextState, itemsState, loadingState, purgeTargetState, scope, securePrefs, context)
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
                            // The dialog is closed before the purge starts. On success, refresh
                            // reloads the list. On failure, the list stays as it was and the error
                            // goes to the status text and a long toast.
                            try {
                                // The purge runs on the IO dispatcher. Execution returns to the
                                // scope's context before the toast and the refresh.
                                withContext(Dispatchers.IO) { purgeTrashItem(target, securePrefs) }
                                Toast.makeText(context, "Удалено навсегда", Toast.LENGTH_SHORT).show()
                                refresh()
                            } catch (e: Exception) {
                                // This fallback text is used when the exception has no message.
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
                    // Long item names are cut to four lines with an ellipsis, so the dialog keeps
                    // a bounded height.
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

/** Иконки и подписи кнопок верхней панели корзины. */
internal object TrashTopBarButtonContent {
    /**
     * The RowScope receiver lets this lambda be used where Row-scoped content is expected, such as
     * a button body.
     */
    val back: @Composable RowScope.() -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_arrow_back_24), contentDescription = "Назад")
        Text("Назад", Modifier.padding(start = 4.dp))
    }
    val refresh: @Composable RowScope.() -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_refresh_24), contentDescription = "Обновить")
        Text("Обновить", Modifier.padding(start = 4.dp))
    }
}

/**
 * Loads the trash contents asynchronously into the given holders. It returns immediately, and the
 * results arrive later through the state objects.
 */
internal fun refresh(
    enrolled: Boolean,
    scope: CoroutineScope,
    items: MutableState<List<TrashItem>>,
    statusText: MutableState<String>,
    loading: MutableState<Boolean>,
    context: Context,
    securePrefs: SecurePrefs,
    retentionDays: MutableState<Int>,
) {
    // When the device is not enrolled, the list is cleared and no request is made. The loading
    // flag is not changed in this case.
    if (!enrolled) {
        items.value = emptyList()
        statusText.value = "Устройство не привязано. Откройте «Профиль»."
        return
    }
    // The flag is set before launching, so pull-to-refresh shows its indicator right away.
    loading.value = true
    statusText.value = "Загружаем корзину…"
    scope.launch {
        try {
            val result: TrashResult = withContext(Dispatchers.IO) { fetchTrashList(securePrefs) }
            // Folders come before files. For example, 2 folders and 3 files give a 5-item list
            // with the folders first.
            items.value = result.folders + result.files
            retentionDays.value = result.retentionDays
            // Continuing that example, the status becomes "5 элементов". An empty result shows the
            // empty-trash message instead.
            statusText.value = if (items.value.isEmpty()) "Корзина пуста" else "${items.value.size} элементов"
        } catch (e: Exception) {
            statusText.value = e.message ?: "Ошибка загрузки корзины"
            Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
        } finally {
            // The flag is reset in finally so the refresh indicator stops after both a success and
            // a failure.
            loading.value = false
        }
    }
}
