package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.api.FavoriteItem
import ru.zenrovia.clouddrive.api.FileVersion
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.FileTypeIcon
import ru.zenrovia.clouddrive.ui.components.SectionCard
import ru.zenrovia.clouddrive.ui.components.displayTimestamp

/**
 * Вкладка «Избранное»: список отмеченных папок и файлов; касание открывает лист со сведениями
 * и действиями над элементом.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(securePrefs: SecurePrefs) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val enrolled = securePrefs.isEnrolled

    val items = remember { mutableStateOf<List<FavoriteItem>>(emptyList()) }
    val statusText = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val viewMode = rememberSaveable { mutableStateOf("list") }
    val showViewOptions = remember { mutableStateOf(false) }
    val sheetResource = remember { mutableStateOf<FavoriteResource?>(null) }
    val transferVisible = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val versionsTarget = remember { mutableStateOf<FavoriteResource?>(null) }
    val versions = remember { mutableStateOf<List<FileVersion>>(emptyList()) }
    val aclTarget = remember { mutableStateOf<FavoriteResource?>(null) }
    val aclLoading = remember { mutableStateOf(false) }
    val aclError = remember { mutableStateOf<String?>(null) }
    val aclGrants = remember { mutableStateOf<List<AclGrant>>(emptyList()) }
    val previewTarget = remember { mutableStateOf<FavoriteResource?>(null) }
    val previewLoading = remember { mutableStateOf(false) }
    val previewError = remember { mutableStateOf<String?>(null) }
    val previewContent = remember { mutableStateOf<PreviewContent?>(null) }
    val previewChromeVisible = remember { mutableStateOf(true) }
    val previewScale = remember { mutableFloatStateOf(1f) }
    val previewOffsetX = remember { mutableFloatStateOf(0f) }
    val previewOffsetY = remember { mutableFloatStateOf(0f) }

    // В ответе избранного нет признака ссылок, поэтому hasShares остаётся false.
    val resources = items.value.map {
        FavoriteResource(it.id, it.type, it.name, it.mimeType, it.sizeBytes, favoritedAt = it.favoritedAt, createdAt = it.createdAt, updatedAt = it.updatedAt)
    }

    fun reload() = refresh(enrolled, scope, items, statusText, loading, securePrefs, context)

    LaunchedEffect(enrolled) { reload() }

    Scaffold(
        topBar = {
            FavoritesScreenTopBar(enrolled, scope, securePrefs, context, showViewOptions, viewMode, loading, items, statusText)()
        },
    ) { padding ->
        PullToRefreshBox(isRefreshing = loading.value, onRefresh = { reload() }, modifier = Modifier.fillMaxSize()) {
            FavoritesListContent(padding, enrolled, resources, statusText, transferVisible, progress, loading, viewMode, sheetResource)
        }
    }

    if (showViewOptions.value) {
        AlertDialog(
            onDismissRequest = { showViewOptions.value = false },
            confirmButton = { TextButton(onClick = { showViewOptions.value = false }) { Text("Готово") } },
            title = { Text("Вид") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) { ListViewModeRadioButton(viewMode); Text("Список") }
                    Row(verticalAlignment = Alignment.CenterVertically) { GridViewModeRadioButton(viewMode); Text("Сетка") }
                }
            },
        )
    }

    sheetResource.value?.let { r ->
        fun pick(action: () -> Unit) {
            sheetResource.value = null
            action()
        }
        AlertDialog(
            onDismissRequest = { sheetResource.value = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { sheetResource.value = null }) { Text("Закрыть") } },
            title = { Text(r.name, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    FavoriteInfoRows(r)
                    if (!r.isFolder && r.mimeType.orEmpty().lowercase().startsWith("video/")) {
                        SheetAction("Смотреть видео") {
                            pick {
                                busy.value = true
                                scope.launch {
                                    try {
                                        OpenVideoPlaybackCoroutine(securePrefs, r, context)()
                                    } catch (e: Exception) {
                                        showError(context, statusText, "Ошибка воспроизведения", e)
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            }
                        }
                    } else if (!r.isFolder) {
                        SheetAction("Просмотр") {
                            pick {
                                previewTarget.value = r
                                previewLoading.value = true
                                previewError.value = null
                                previewContent.value = null
                                previewChromeVisible.value = true
                                previewScale.floatValue = 1f
                                previewOffsetX.floatValue = 0f
                                previewOffsetY.floatValue = 0f
                                scope.launch {
                                    try {
                                        previewContent.value = when (val c = LoadPreviewCoroutine(securePrefs, r)()) {
                                            is FavoritesPreviewContent.Image -> PreviewContent.Image(c.bytes)
                                            is FavoritesPreviewContent.Text -> PreviewContent.Text(c.preview)
                                        }
                                    } catch (e: Exception) {
                                        previewError.value = e.message ?: "Не удалось загрузить просмотр"
                                    } finally {
                                        previewLoading.value = false
                                    }
                                }
                            }
                        }
                    }
                    if (!r.isFolder) {
                        SheetAction("Версии") {
                            pick {
                                versionsTarget.value = r
                                versions.value = emptyList()
                                scope.launch {
                                    try {
                                        versions.value = LoadVersionsCoroutine(securePrefs, r)()
                                    } catch (e: Exception) {
                                        versionsTarget.value = null
                                        showError(context, statusText, "Не удалось получить версии", e)
                                    }
                                }
                            }
                        }
                    }
                    SheetAction("Доступ") {
                        pick {
                            aclTarget.value = r
                            aclGrants.value = emptyList()
                            aclError.value = null
                            aclLoading.value = true
                            scope.launch {
                                try {
                                    aclGrants.value = withContext(Dispatchers.IO) { MeApiClient.listAcl(securePrefs, r.resourceType, r.id) }
                                } catch (e: Exception) {
                                    aclError.value = e.message ?: "Не удалось загрузить доступ"
                                } finally {
                                    aclLoading.value = false
                                }
                            }
                        }
                    }
                    SheetAction("Убрать из избранного") {
                        pick {
                            busy.value = true
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) { unstarFavorite(securePrefs, r) }
                                    Toast.makeText(context, "Убрано из избранного", Toast.LENGTH_SHORT).show()
                                    reload()
                                } catch (e: Exception) {
                                    showError(context, statusText, "Не удалось убрать из избранного", e)
                                } finally {
                                    busy.value = false
                                }
                            }
                        }
                    }
                }
            },
        )
    }

    versionsTarget.value?.let { r ->
        AlertDialog(
            onDismissRequest = { versionsTarget.value = null },
            confirmButton = { TextButton(onClick = { versionsTarget.value = null }) { Text("Закрыть") } },
            title = { Text("Версии: ${r.name}") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(versions.value.size, key = ItemKeyAt({ it.id }, versions.value)) { i ->
                        FavoriteItemsContent(versions.value, scope, securePrefs, context, enrolled, r, busy, statusText, versionsTarget, items, loading)(this, i)
                    }
                }
            },
        )
    }

    aclTarget.value?.let { r ->
        AlertDialog(
            onDismissRequest = { aclTarget.value = null },
            confirmButton = { TextButton(onClick = { aclTarget.value = null }) { Text("Закрыть") } },
            title = { Text("Доступ: ${r.name}", maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (aclLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    aclError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (!aclLoading.value && aclGrants.value.isEmpty()) Text("Доступ никому не выдан", style = MaterialTheme.typography.bodySmall)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(aclGrants.value.size) { i ->
                            FavoritesItemContent(aclGrants.value, scope, securePrefs, context, r, busy, statusText, aclTarget, aclLoading, aclError, aclGrants)(this, i)
                        }
                    }
                }
            },
        )
    }

    previewTarget.value?.let { r ->
        PreviewOverlay(
            r.name, previewLoading.value, previewError.value, previewContent.value, previewChromeVisible,
            previewScale, previewOffsetX, previewOffsetY,
        ) { previewTarget.value = null }
    }
}

internal fun refresh(
    enrolled: Boolean,
    scope: CoroutineScope,
    items: MutableState<List<FavoriteItem>>,
    statusText: MutableState<String>,
    loading: MutableState<Boolean>,
    securePrefs: SecurePrefs,
    context: Context,
) {
    if (!enrolled) {
        items.value = emptyList()
        statusText.value = "Устройство не привязано. Откройте «Профиль»."
        return
    }
    loading.value = true
    scope.launch {
        try {
            val result = RefreshFavoritesCoroutine(securePrefs)()
            // Папки идут перед файлами.
            items.value = result.folders + result.files
            statusText.value = ""
        } catch (e: Exception) {
            showError(context, statusText, "Ошибка загрузки избранного", e)
        } finally {
            loading.value = false
        }
    }
}

/** Кнопка «Restore» строки версии избранного файла. */
internal fun restoreVersion(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    context: Context,
    prefs: SecurePrefs,
    versionsTarget: MutableState<FavoriteResource?>,
    enrolled: Boolean,
    itemsState: MutableState<List<FavoriteItem>>,
    loading: MutableState<Boolean>,
    resource: FavoriteResource,
    versionId: Int,
) {
    busy.value = true
    scope.launch {
        try {
            RestoreVersionCoroutine(prefs, resource, versionId)()
            Toast.makeText(context, "Версия восстановлена", Toast.LENGTH_SHORT).show()
            versionsTarget.value = null
            refresh(enrolled, scope, itemsState, statusText, loading, prefs, context)
        } catch (e: Exception) {
            showError(context, statusText, "Не удалось восстановить версию", e)
        } finally {
            busy.value = false
        }
    }
}

/** Отзыв доступа из строки доступа избранного; список перечитывается, пока открыт тот же элемент. */
internal fun revokeAcl(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    context: Context,
    securePrefs: SecurePrefs,
    aclTarget: MutableState<FavoriteResource?>,
    aclLoading: MutableState<Boolean>,
    aclError: MutableState<String?>,
    aclGrants: MutableState<List<AclGrant>>,
    resource: FavoriteResource,
    grant: AclGrant,
) {
    busy.value = true
    aclError.value = null
    scope.launch {
        try {
            RevokeAclCoroutine(securePrefs, resource, grant)()
            Toast.makeText(context, "Доступ отозван", Toast.LENGTH_SHORT).show()
            if (aclTarget.value == resource) {
                aclLoading.value = true
                aclGrants.value = withContext(Dispatchers.IO) { MeApiClient.listAcl(securePrefs, resource.resourceType, resource.id) }
            }
        } catch (e: Exception) {
            aclError.value = e.message ?: "Не удалось отозвать доступ"
            showError(context, statusText, "Не удалось отозвать доступ", e)
        } finally {
            aclLoading.value = false
            busy.value = false
        }
    }
}

internal val favoritesTopBarTitle: @Composable () -> Unit = {
    Text(text = "Избранное", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}

internal val favoritesRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, contentDescription = "Обновить")
}

internal fun favoriteMeta(item: FavoriteResource): String =
    if (item.isFolder) {
        "Папка · ${displayTimestamp(item.favoritedAt)}"
    } else {
        "${MeApiClient.formatBytes(item.sizeBytes)} · ${displayTimestamp(item.favoritedAt)}"
    }

@Composable
internal fun FavoritesStatusCard(statusText: String, transferVisible: Boolean, progress: Int) {
    // Пустой статус без передачи не занимает места.
    if (statusText.isBlank() && !transferVisible) return
    SectionCard {
        if (statusText.isNotBlank()) {
            Text(statusText, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (transferVisible) {
            if (progress in 1..99) {
                LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
internal fun FavoritesEnrollmentHint() {
    EmptyFilesPlaceholder()
}

@Composable
internal fun FavoritesEmptyHint() {
    EmptyFilesState("В избранном пусто", "Отметьте папку или файл во вкладке «Файлы».")
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FavoriteGridCell(
    item: FavoriteResource,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier,
) {
    Surface(
        modifier = modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            FileTypeIcon(item.name, item.mimeType, item.isFolder)
            Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            IconButton(onClick = onToggle) { MoreIcon() }
        }
    }
}
