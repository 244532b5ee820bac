package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineOpType
import ru.zenrovia.clouddrive.sync.OfflineQueue
import ru.zenrovia.clouddrive.transfer.NetworkPolicy
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore
import ru.zenrovia.clouddrive.transfer.UploadSessionDb
import ru.zenrovia.clouddrive.ui.components.CloudScaffold
import ru.zenrovia.clouddrive.ui.components.SectionCard

/**
 * «Загрузки»: незавершённые выгрузки из очереди, пакет папки в работе или на паузе и
 * открытые проблемы загрузки. Сами файлы выбираются на экране «Файлы».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadsHubScreen(
    onBack: () -> Unit,
    onOpenOfflineFiles: () -> Unit,
    onOpenOfflineDownloadPicker: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { SecurePrefs.create(context) }
    // Bumped after the issues dialog closes, so the lists below are read again.
    val version = remember { mutableIntStateOf(0) }
    val showIssues = remember { mutableStateOf(false) }
    val detailId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val v = version.intValue
    val uploads = remember(v) {
        OfflineQueue.list(prefs).filter { it.type == OfflineOpType.UPLOAD && it.status in setOf(OfflineOpStatus.PENDING, OfflineOpStatus.WAITING_NETWORK) }
    }
    val session = remember(v) { UploadSessionDb.get(context).getActiveOrPaused() }
    val issueCount = remember(v) { UploadIssuesStore.openIssues().size }

    CloudScaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Загрузки", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) },
                navigationIcon = { TrashScreenNavigationIcon(onBack)() },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Text("Очередь выгрузки", style = MaterialTheme.typography.titleMedium)
                if (uploads.isEmpty()) Text("Нет незавершённых загрузок")
                for (op in uploads) {
                    Text("${op.label} · ${op.detail}", style = MaterialTheme.typography.bodyMedium)
                }
                session?.let { s ->
                    val state = if (s.status == "paused") NetworkPolicy.detailFor(s.pauseReason ?: "") else "Выгрузка"
                    Text("Папка «${s.rootLabel}»: ${s.currentIndex + 1}/${s.totalItems} · $state")
                }
            }
            SectionCard {
                Text("Проблемы загрузки: $issueCount", style = MaterialTheme.typography.titleMedium)
                if (issueCount > 0) {
                    Button(onClick = { showIssues.value = true }) { Text("Открыть") }
                }
            }
            OutlinedButton(onClick = onOpenOfflineFiles) { Text("Перейти к файлам") }
            OutlinedButton(onClick = onOpenOfflineDownloadPicker) { Text("Выбрать файлы для офлайна") }
        }
    }

    // Повтор/замена/оба файла — тем же исполнителем, что и в импорте; пропуск убирает проблему.
    val resolve: (List<String>, String?) -> Unit = { ids, policy ->
        val targets = UploadIssuesStore.openIssues().filter { it.id in ids }
        UploadIssuesStore.markStatus(ids, "resolving")
        scope.launch {
            withContext(Dispatchers.IO) { resolveTargets(targets, policy, context, prefs) }
            version.intValue++
        }
    }
    val drop: (List<String>) -> Unit = { ids -> UploadIssuesStore.markStatus(ids, "dropped"); version.intValue++ }
    if (showIssues.value) {
        UploadIssuesDialog(
            onDismiss = { showIssues.value = false; version.intValue++ },
            onRetry = { resolve(it, null) },
            onReplace = { resolve(it, "replace") },
            onRename = { resolve(it, "rename") },
            onDrop = drop,
            onDetail = { showIssues.value = false; detailId.value = it },
        )
    }
    detailId.value?.let { id ->
        UploadIssueDetailDialog(
            issueId = id,
            onDismiss = { detailId.value = null; version.intValue++ },
            onRetry = { resolve(it, null) },
            onReplace = { resolve(it, "replace") },
            onRename = { resolve(it, "rename") },
            onDrop = drop,
            onPath = { },
            onNavigate = { detailId.value = it },
        )
    }
}
