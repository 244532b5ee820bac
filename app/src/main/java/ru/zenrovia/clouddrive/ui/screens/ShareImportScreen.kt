/*
 * Lets the user pick a destination folder for files shared from another app, copy those files into
 * the app cache and upload them, then settle any failed uploads through a chain of dialogs. All
 * screen state lives in remembered MutableState holders that the composable passes to top-level
 * functions, which change them from coroutines. The last breadcrumb's id is the current parent
 * folder, and every change of it reloads the folder list through refresh. uploadHere caches each
 * shared Uri, enqueues an offline operation for it, uploads it with retries for transient errors
 * and records final failures in UploadIssuesStore. The issue dialogs route back through
 * resolveUploadIssues, and the shared uploading flag stops a new upload or resolution from
 * starting while one is running.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.OfflineQueue
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineOpType
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore
import ru.zenrovia.clouddrive.ui.components.CloudScaffold
import ru.zenrovia.clouddrive.ui.components.SectionCard
import java.io.File
import java.io.FileOutputStream
import kotlin.collections.ArrayDeque
import kotlin.io.copyTo
import kotlin.text.Regex

/**
 * Owns every piece of state on the screen. The three issue dialogs replace one another instead of
 * stacking: each handler clears the state of the dialog it leaves before it sets the state of the
 * next one.
 */
@Composable
fun ShareImportScreen(
    securePrefs: SecurePrefs,
    shareUris: List<Uri>,
    onFinished: () -> Unit,
    onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts with a root crumb whose id is null, and parentId below is read with last(), so
    // navigation must never empty this list.
    val crumbs = remember { mutableStateOf(listOf(ImportCrumb(null, "Корень"))) }
    val folders = remember { mutableStateOf<List<TreeFolder>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // Holds an overall percentage from 0 to 100 across all shared files, not the progress of a
    // single file.
    val progress = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val createFolderOpen = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    // These three flags pick which issue dialog is showing: the list, the detail card for an issue
    // id, or the destination picker for an issue id.
    val showUploadIssues = remember { mutableStateOf(false) }
    val issueDetailId = remember { mutableStateOf<String?>(null) }
    val destinationIssueId = remember { mutableStateOf<String?>(null) }
    val parentId = crumbs.value.last().id
    // Two crumbs named "Корень" and "Docs" give the title "Корень / Docs". That title feeds the
    // status line and the offline queue description.
    val pathTitle = crumbs.value.joinToString(" / ") { it.name }

    // Re-runs on every navigation change. The load is launched in the effect's scope, so changing
    // folder cancels a load that is still running.
    LaunchedEffect(parentId) {
        refresh(this, loading, error, shareUris, pathTitle, securePrefs, parentId, folders, status)
    }

    CloudScaffold(
        topBar = { ShareImportScreenAppBar(onCancel, crumbs, uploading, createFolderOpen) },
        content = { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                SectionCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    ShareImportSectionContent(shareUris, scope, ctx, securePrefs, pathTitle, parentId, onFinished, status, uploading, progress, error, loading, showUploadIssues)(this)
                }
                // The spinner shows only while the first load runs on an empty list, so a reload
                // keeps the previous folders visible.
                if (loading.value && folders.value.isEmpty()) {
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val list = folders.value
                    // Rows are keyed by folder id so they keep their identity across reloads.
                    // LazyColumn rejects duplicate keys, so the ids in one listing must be unique.
                    items(list.size, key = { list[it].id }) { index ->
                        ShareImportFolderItem(list, uploading, crumbs)(this, index)
                    }
                }
            }
        },
    )

    if (createFolderOpen.value) {
        AlertDialog(
            onDismissRequest = { createFolderOpen.value = false },
            confirmButton = {
                TextButton(onClick = ShareImportCreateFolderAction(scope, newFolderName, createFolderOpen, securePrefs, parentId, loading, error, shareUris, pathTitle, folders, status)) { Text("Создать") }
            },
            dismissButton = {
                TextButton(onClick = { createFolderOpen.value = false }) { Text("Отмена") }
            },
            title = { Text("Новая папка") },
            text = {
                OutlinedTextField(
                    value = newFolderName.value,
                    onValueChange = { newFolderName.value = it },
                    label = { Text("Название") },
                    singleLine = true,
                )
            },
        )
    }

    // The handlers are passed in the order dismiss, retry, replace, rename, two drop variants,
    // open detail and choose destination.
    if (showUploadIssues.value) {
        UploadIssuesDialog(
            { showUploadIssues.value = false },
            RetryIssuesAction(scope, uploading, ctx, onFinished, securePrefs, showUploadIssues),
            ReplaceIssuesAction(scope, uploading, ctx, onFinished, securePrefs, showUploadIssues),
            RenameIssuesAction(scope, uploading, ctx, onFinished, securePrefs, showUploadIssues),
            { ids ->
                UploadIssuesStore.markStatus(ids, "dropped")
                // This drop closes the list at once and finishes the screen only if no open issue
                // remains.
                showUploadIssues.value = false
                if (UploadIssuesStore.openIssues().isEmpty()) onFinished()
            },
            { ids ->
                UploadIssuesStore.markStatus(ids, "dropped")
                // This drop keeps the list open while other issues remain, and closes it and
                // finishes only after the last open issue is dropped.
                if (UploadIssuesStore.openIssues().isEmpty()) {
                    showUploadIssues.value = false
                    onFinished()
                }
            },
            { id ->
                showUploadIssues.value = false
                // Hides the list before opening the card, so the dismiss handler of the card
                // decides whether the list returns.
                issueDetailId.value = id
            },
            { id ->
                showUploadIssues.value = false
                destinationIssueId.value = id
            },
        )
    }

    issueDetailId.value?.let { id ->
        UploadIssueDetailDialog(
            id,
            {
                issueDetailId.value = null
                // Dismissing the card returns to the list when issues remain. Otherwise it only
                // closes and does not call onFinished.
                if (UploadIssuesStore.openIssues().isNotEmpty()) showUploadIssues.value = true
            },
            RetryFromDetailAction(issueDetailId, scope, uploading, ctx, onFinished, securePrefs, showUploadIssues),
            ReplaceFromDetailAction(issueDetailId, scope, uploading, ctx, onFinished, securePrefs, showUploadIssues),
            RenameFromDetailAction(issueDetailId, scope, uploading, ctx, onFinished, securePrefs, showUploadIssues),
            { ids ->
                UploadIssuesStore.markStatus(ids, "dropped")
                issueDetailId.value = null
                // After a drop from the card, the user goes back to the list when anything is
                // still open, and otherwise the screen finishes.
                if (UploadIssuesStore.openIssues().isNotEmpty()) showUploadIssues.value = true else onFinished()
            },
            { ids ->
                UploadIssuesStore.markStatus(ids, "dropped")
                issueDetailId.value = null
                if (UploadIssuesStore.openIssues().isNotEmpty()) showUploadIssues.value = true else onFinished()
            },
            { target ->
                issueDetailId.value = null
                destinationIssueId.value = target
            },
            { target -> issueDetailId.value = target },
        )
    }

    destinationIssueId.value?.let { id ->
        UploadDestinationDialog(
            id,
            securePrefs,
            {
                destinationIssueId.value = null
                // Cancelling the picker behaves like dismissing the detail card: back to the list
                // if issues remain, otherwise just closed.
                if (UploadIssuesStore.openIssues().isNotEmpty()) showUploadIssues.value = true
            },
            DestinationAppliedAction(id, uploading, scope, destinationIssueId, ctx, onFinished, securePrefs, showUploadIssues),
        )
    }
}

/**
 * Sets loading and clears the error before launching, so the spinner shows at once, then fetches
 * the tree on the IO dispatcher. Folders and status change only on success, so a failed load keeps
 * the previous list on screen.
 */
private fun refresh(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    shareUris: List<Uri>,
    pathTitle: String,
    prefs: SecurePrefs,
    parentId: Int?,
    folders: MutableState<List<TreeFolder>>,
    status: MutableState<String>
) {
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val data = withContext(Dispatchers.IO) { loadTree(prefs, parentId) }
            folders.value = data.folders
            // For three shares in "Корень / Docs" this yields "3 файл(ов) · папка: Корень / Docs".
            status.value = "${shareUris.size} файл(ов) · папка: $pathTitle"
        } catch (e: Exception) {
            // A load cancelled by a change of folder leaves the error and the flag to the new load.
            if (isActive) error.value = e.message ?: "Не удалось загрузить папки"
        } finally {
            if (isActive) loading.value = false
        }
    }
}

/**
 * Copies the shares to cache, enqueues one offline operation per file and uploads them in order.
 * It then either finishes the screen or reports the failure count and opens the issue list.
 */
internal fun uploadHere(
    shareUris: List<Uri>,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    progress: MutableIntState,
    error: MutableState<String?>,
    ctx: Context,
    prefs: SecurePrefs,
    pathTitle: String,
    onFinished: () -> Unit,
    parentId: Int?,
    showUploadIssues: MutableState<Boolean>
) {
    // Ignores the call while an upload or an issue resolution holds the flag, and when there is
    // nothing to send.
    if (uploading.value || shareUris.isEmpty()) return
    uploading.value = true
    progress.intValue = 0
    error.value = null

    scope.launch {
        try {
            var failed = 0
            // Every share is copied before any upload starts. If one copy throws, the outer catch
            // handles it and nothing is enqueued or uploaded.
            val cached = withContext(Dispatchers.IO) {
                shareUris.mapIndexed { idx, uri -> cacheIncomingShare(ctx, uri, idx) }
            }
            var done = 0
            // Uploads that failed with a transient error wait here for another attempt.
            val queue = ArrayDeque<Pair<ShareItem, Int>>()

            // On success the operation is marked DONE. A transient error with retries left
            // re-queues the item with one fewer retry and does not count as a failure. Any other
            // error increments failed, marks the operation FAILED and records an issue for the
            // dialogs.
            suspend fun processShare(item: ShareItem, retriesLeft: Int) {
                try {
                    withContext(Dispatchers.IO) {
                        MeApiClient.uploadUri(ctx, prefs, item.uri, parentId, { pct: Int ->
                            val total = cached.size.coerceAtLeast(1)
                            // With 4 files, done = 1 and pct = 50, this gives 100/4 + 50/4 = 25 +
                            // 12 = 37, so the bar moves smoothly across file boundaries.
                            progress.intValue = (done * 100 / total + pct / total).coerceIn(0, 100)
                        })
                    }
                    OfflineQueue.mark(prefs, item.opId, OfflineOpStatus.DONE, "Загружено")
                } catch (e: Exception) {
                    // Starting with 2 retries, an item gets at most three attempts, and every
                    // retry runs only after all first attempts are done.
                    if (retriesLeft > 0 && UploadIssuesStore.isTransient(e)) {
                        queue.addLast(item to retriesLeft - 1)
                        return
                    }
                    failed++
                    OfflineQueue.mark(prefs, item.opId, OfflineOpStatus.FAILED, e.message ?: "Ошибка")
                    UploadIssuesStore.record(item.display, parentId, item.uri.toString(), item.sizeBytes, e)
                }
            }

            val items = cached.map { uri ->
                val display = uri.lastPathSegment ?: "файл"
                // A missing row, a missing column, a negative value or any query error all give a
                // size of 0.
                val size = try {
                    ctx.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            val col = c.getColumnIndex("_size")
                            if (col >= 0) c.getLong(col).coerceAtLeast(0L) else 0L
                        } else {
                            0L
                        }
                    } ?: 0L
                } catch (e: Exception) {
                    0L
                }
                // Each item is enqueued as PENDING before uploading. Its payload holds the uri
                // and, except for the root folder, parent_id, and the returned id links the later
                // DONE or FAILED marks.
                ShareItem(uri, display, size,
                    OfflineQueue.enqueue(
                        prefs, OfflineOpType.UPLOAD, display,
                        "Импорт из другого приложения → $pathTitle",
                        OfflineOpStatus.PENDING, 0,
                        JSONObject().put("uri", uri.toString()).also { b ->
                            parentId?.let { b.put("parent_id", it) }
                        }
                    ).id
                )
            }
            // done counts first attempts, including items that were re-queued. With three files
            // the bar reads 33, 66 and 100 after each one.
            for (item in items) {
                processShare(item, 2)
                done++
                progress.intValue = (done * 100 / cached.size)
            }
            // Items that processShare re-queues during this loop are taken too, until their
            // retries run out. The bar is not updated here.
            while (queue.isNotEmpty()) {
                val (next, retriesLeft) = queue.removeFirst()
                processShare(next, retriesLeft)
            }
            // failed counts only items whose retries ran out or whose error was not transient.
            if (failed == 0) {
                Toast.makeText(ctx, "Файлы загружены", Toast.LENGTH_SHORT).show()
                onFinished()
            } else {
                error.value = "Загружено с ошибками: $failed"
                Toast.makeText(ctx, error.value, Toast.LENGTH_LONG).show()
                // The list opens only when the store still has open issues after recording these
                // failures.
                if (UploadIssuesStore.openIssues().isNotEmpty()) showUploadIssues.value = true
            }
        } catch (e: Exception) {
            // Reached when caching, querying or enqueueing throws outside processShare.
            error.value = e.message ?: "Ошибка загрузки"; Toast.makeText(ctx, error.value, Toast.LENGTH_LONG).show()
        } finally {
            // Cleared in finally so a failure or cancellation never leaves the screen locked
            // against further uploads.
            uploading.value = false
        }
    }
}

/**
 * A null resolution is a plain retry, and "replace" or "rename" choose how the upload treats a
 * name clash. Ids that are no longer open are skipped, and the chosen issues are marked
 * "resolving" before the work starts. The finally block clears the flag and then finishes the
 * screen or reopens the list even when resolveTargets throws.
 */
private fun resolveUploadIssues(scope: CoroutineScope, uploading: MutableState<Boolean>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, ids: List<String>, resolution: String?) {
    if (uploading.value || ids.isEmpty()) return
    val selected = UploadIssuesStore.openIssues().filter { it.id in ids.toSet() }
    if (selected.isEmpty()) return
    UploadIssuesStore.markStatus(selected.map { it.id }, "resolving")
    uploading.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { resolveTargets(selected, resolution, ctx, prefs) }
        } finally {
            uploading.value = false
            if (UploadIssuesStore.openIssues().isEmpty()) {
                Toast.makeText(ctx, "Проблемы закрыты", Toast.LENGTH_SHORT).show()
                onFinished()
            } else {
                showUploadIssues.value = true
            }
        }
    }
}

/*
 * Шаги диалогов проблем: повтор, замена и «оба файла» из списка (RetryIssuesAction,
 * ReplaceIssuesAction, RenameIssuesAction) и из карточки (RetryFromDetailAction, ReplaceFromDetailAction,
 * RenameFromDetailAction), выбор в «Куда и как сохранить» (DestinationAppliedAction).
 */
internal fun onRetryIssues(scope: CoroutineScope, uploading: MutableState<Boolean>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, ids: List<String>) =
    resolveUploadIssues(scope, uploading, ctx, onFinished, prefs, showUploadIssues, ids, null)

internal fun onReplaceIssues(scope: CoroutineScope, uploading: MutableState<Boolean>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, ids: List<String>) =
    resolveUploadIssues(scope, uploading, ctx, onFinished, prefs, showUploadIssues, ids, "replace")

internal fun onRenameIssues(scope: CoroutineScope, uploading: MutableState<Boolean>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, ids: List<String>) =
    resolveUploadIssues(scope, uploading, ctx, onFinished, prefs, showUploadIssues, ids, "rename")

/**
 * The detail variants close the card first, so once the resolution ends only the list or
 * onFinished follows.
 */
internal fun onRetryFromDetail(issueDetailId: MutableState<String?>, scope: CoroutineScope, uploading: MutableState<Boolean>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, ids: List<String>) {
    issueDetailId.value = null
    onRetryIssues(scope, uploading, ctx, onFinished, prefs, showUploadIssues, ids)
}

internal fun onReplaceFromDetail(issueDetailId: MutableState<String?>, scope: CoroutineScope, uploading: MutableState<Boolean>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, ids: List<String>) {
    issueDetailId.value = null
    onReplaceIssues(scope, uploading, ctx, onFinished, prefs, showUploadIssues, ids)
}

internal fun onRenameFromDetail(issueDetailId: MutableState<String?>, scope: CoroutineScope, uploading: MutableState<Boolean>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, ids: List<String>) {
    issueDetailId.value = null
    onRenameIssues(scope, uploading, ctx, onFinished, prefs, showUploadIssues, ids)
}

internal fun onDestinationApplied(issueId: String, uploading: MutableState<Boolean>, scope: CoroutineScope, destinationIssueId: MutableState<String?>, ctx: Context, onFinished: () -> Unit, prefs: SecurePrefs, showUploadIssues: MutableState<Boolean>, replace: Boolean) {
    destinationIssueId.value = null
    // "Заменить" retries this issue with replace, "Оба файла" keeps both under a new name.
    resolveUploadIssues(scope, uploading, ctx, onFinished, prefs, showUploadIssues, listOf(issueId), if (replace) "replace" else "rename")
}

/**
 * A blank name after trimming is ignored and the dialog stays open. Otherwise the dialog closes
 * before the request. The typed name is cleared only on success, so a failed attempt keeps it for
 * the next try, and the folder list reloads.
 */
internal fun createFolder(scope: CoroutineScope, newFolderName: MutableState<String>, createFolderOpen: MutableState<Boolean>, prefs: SecurePrefs, parentId: Int?, loading: MutableState<Boolean>, error: MutableState<String?>, shareUris: List<Uri>, pathTitle: String, folders: MutableState<List<TreeFolder>>, status: MutableState<String>) {
    val name = newFolderName.value.trim()
    if (name.isEmpty()) return
    createFolderOpen.value = false
    scope.launch {
        try {
            withContext(Dispatchers.IO) { createFolderRequest(prefs, name, parentId) }
            newFolderName.value = ""
            refresh(scope, loading, error, shareUris, pathTitle, prefs, parentId, folders, status)
        } catch (e: Exception) {
            error.value = e.message ?: "Не удалось создать папку"
        }
    }
}

/**
 * Uses the provider's DISPLAY_NAME, falling back to "shared_<index>" when the column, row or value
 * is missing or blank; index 2 gives "shared_2".
 */
fun cacheIncomingShare(context: Context, uri: Uri, index: Int): Uri {
    val cr = context.contentResolver
    val name = cr.query(uri, null, null, null, null)?.use { c ->
        val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (c.moveToFirst() && col >= 0) c.getString(col) else null
    }?.ifBlank { "shared_$index" } ?: ("shared_$index")
    // Replaces path separators and other characters that file names cannot hold, so "a/b:c.txt"
    // becomes "a_b_c.txt" and the name cannot leave the target folder.
    val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val dir = File(context.cacheDir, "share-import").also { it.mkdirs() }
    // A subfolder per timestamp and index keeps two shares with the same name from overwriting
    // each other, while the file itself keeps its own name for the upload.
    val file = File(File(dir, "${System.currentTimeMillis()}_$index").also { it.mkdirs() }, safeName)
    // A provider that returns no stream makes this throw, which aborts the whole batch in
    // uploadHere.
    cr.openInputStream(uri)?.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    } ?: throw IllegalStateException("Не удалось прочитать файл из другого приложения")
    // Returns a content Uri under the "<package>.fileprovider" authority, which has to match a
    // FileProvider declared for the app with access to this cache folder.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
