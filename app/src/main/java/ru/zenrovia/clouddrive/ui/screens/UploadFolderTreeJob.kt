/*
 * Uploads a device folder picked as a document tree into the cloud drive under parentId. run first
 * mirrors the local directory structure remotely through walk and ensureChildFolder, which share
 * two caches of remote listings keyed by remote folder id, and collects the files that need
 * uploading. It then uploads those files one by one through processItem, tracking each in an
 * UploadSessionDb session, and drains a queue of transient failures afterwards. Compose states and
 * Ref holders from the constructor are written throughout, so the caller sees progress, dedup
 * totals and the final status.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.TreeFile
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.SyncNotifier
import ru.zenrovia.clouddrive.transfer.NetworkPolicy
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore
import ru.zenrovia.clouddrive.transfer.UploadSessionDb

internal class UploadFolderTreeJob(
    private val context: android.content.Context,
    private val treeUri: android.net.Uri,
    private val parentId: Int?,
    private val securePrefs: SecurePrefs,
    private val statusText: MutableState<String>,
    private val openUploadIssueCount: MutableIntState,
    private val progress: MutableIntState,
    private val savedBytes: Ref.LongRef,
    private val linkedCount: Ref.IntRef,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val dedupText: MutableState<String>,
) {

    /**
     * The structure must exist before any upload starts, so walk finishes completely before the
     * first processItem call.
     */
    suspend fun run() {
        try {
            // A SecurityException is swallowed here, so the job carries on with whatever access
            // the tree URI already grants.
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (_: SecurityException) {}
        // fromTreeUri returning null aborts the whole job through error, which throws
        // IllegalStateException to the caller.
        val root = DocumentFile.fromTreeUri(context, treeUri)
            ?: error("Не удалось открыть папку")
        // A null or blank folder name falls back to "Папка". That name is used both for the remote
        // root and for the notification titles.
        val folderName = root.name?.takeIf { it.isNotBlank() } ?: "Папка"
        SyncNotifier.showTransferProgress(context, "Выгрузка папки: $folderName", "Создание структуры…", 0, true)

        val items = mutableListOf<UploadItem>()
        // Maps a remote folder id to its files by name. walk adds placeholder entries with id -1
        // for files queued in this run.
        val expected = mutableMapOf<Int?, Map<String, TreeFile>>()
        // Maps a remote folder id to its subfolder names and their ids.
        val folderIds = mutableMapOf<Int?, Map<String, Int>>()
        // An existing remote folder with the same name under parentId is reused, so files are
        // merged into it rather than into a new copy.
        val mountRoot = ensureChildFolder(securePrefs, folderIds, expected, folderName, parentId)
        walk(expected, items, securePrefs, folderIds, root, mountRoot)

        // No items means every file was skipped or recorded as a name conflict. The report is
        // clean only when UploadIssuesStore has no open issues.
        if (items.isEmpty()) {
            withContext(Dispatchers.Main) {
                updateUploadFolderStatus(statusText, openUploadIssueCount)
            }
            // The report also replaces the ongoing «Создание структуры…» notification.
            SyncNotifier.showTransferDone(context, "Выгрузка папки: $folderName", UploadIssuesStore.openIssues().isEmpty(), statusText.value)
            return
        }

        // processed counts only first-pass items; the retry pass never increments it.
        val processed = Ref.IntRef()
        val total = items.size
        val failed = Ref.IntRef()
        val retryQueue = ArrayDeque<Pair<UploadItem, Int>>()
        val db = UploadSessionDb.get(context)
        // Session rows are created in the same order as items, so an item's index in items is its
        // sessionIndex.
        val sessionId = UUID.randomUUID().toString()
        db.createSession(sessionId, folderName, items.map { item ->
            UploadSessionDb.Item(
                item.uri.toString(),
                item.name,
                item.folderId,
                item.sizeBytes,
                "pending",
            )
        })
        items.forEachIndexed { itemIndex, item ->
            currentCoroutineContext().ensureActive()
            withContext(Dispatchers.Main) {
                updateUploadProgress(processed, total, item, statusText, progress)
            }
            // Percent example: with 3 of 10 done this shows 30. It is capped at 99, so 100 only
            // appears through showTransferDone.
            SyncNotifier.showTransferProgress(
                context, "Выгрузка папки: $folderName",
                "${processed.element + 1}/$total · ${item.name}",
                ((processed.element * 100.0) / total).toInt().coerceIn(0, 99),
            )
            db.setCurrentIndex(sessionId, itemIndex)
            // The Boolean result is ignored here; outcomes are tracked through failed and
            // retryQueue instead. maxRetries = 2 allows up to two more attempts for a transient
            // error.
            processItem(db, sessionId, context, securePrefs, savedBytes, linkedCount, retryQueue, failed, processed, total, progress, folderName, statusText, scope, dedupText, item, maxRetries = 2, sessionIndex = itemIndex)
            processed.element++
        }

        // Transient failures from the first pass are retried here
        while (retryQueue.isNotEmpty()) {
            currentCoroutineContext().ensureActive()
            // processItem may push the same item back with one attempt fewer. With 2, 1 and then 0
            // attempts left, the third transient failure is counted as failed.
            val (item, attemptsLeft) = retryQueue.removeFirst()
            withContext(Dispatchers.Main) {
                updateRetryStatus(item, statusText)
            }
            SyncNotifier.showTransferProgress(context, "Выгрузка папки: $folderName", "Повтор · ${item.name}", 99, true)
            // Looks the item up again so the retry updates the same session row; a missing item
            // would clamp -1 to row 0.
            val idx = items.indexOf(item).coerceAtLeast(0)
            processItem(db, sessionId, context, securePrefs, savedBytes, linkedCount, retryQueue, failed, processed, total, progress, folderName, statusText, scope, dedupText, item, attemptsLeft, idx)
        }

        db.finish(sessionId, if (failed.element == 0) "done" else "done_with_errors")

        // The error figure adds final upload failures to every open issue, including name
        // conflicts recorded during walk.
        SyncNotifier.showTransferDone(
            context, "Выгрузка папки: $folderName", failed.element == 0 && UploadIssuesStore.openIssues().isEmpty(),
            if (failed.element == 0 && UploadIssuesStore.openIssues().isEmpty()) "Готово · $total файлов" else "Готово · ошибок: ${failed.element + UploadIssuesStore.openIssues().size}",
        )
    }

    /**
     * Returns the cached file and subfolder listings for a remote folder, fetching from the server
     * only when either map lacks that id. A fetch overwrites both entries.
     */
    private fun loadListings(
        expected: MutableMap<Int?, Map<String, TreeFile>>,
        folderIds: MutableMap<Int?, Map<String, Int>>,
        prefs: SecurePrefs,
        folderId: Int?,
    ): Pair<Map<String, TreeFile>, Map<String, Int>> {
        val fromExpected = expected[folderId]
        val fromFolders = folderIds[folderId]
        if (fromExpected != null && fromFolders != null) return fromExpected to fromFolders
        val listing = MeApiClient.fetchTree(prefs, folderId)
        // associateBy keeps the last file when the server lists two with the same name.
        val entries = listing.files.associateBy { it.name }
        val folders = listing.folders.associate { it.name to it.id }
        expected[folderId] = entries
        folderIds[folderId] = folders
        return entries to folders
    }

    /**
     * Returns the id of the named subfolder under parentId, creating it if it is not in the
     * listing.
     */
    private fun ensureChildFolder(
        prefs: SecurePrefs,
        folderIds: MutableMap<Int?, Map<String, Int>>,
        expected: MutableMap<Int?, Map<String, TreeFile>>,
        name: String,
        parentId: Int?,
    ): Int {
        val (_, folders) = loadListings(expected, folderIds, prefs, parentId)
        folders[name]?.let { return it }
        return try {
            val created = MeApiClient.createFolder(prefs, name, parentId)
            // Updates the cached listing so later lookups in this run reuse the new id instead of
            // creating the folder again.
            folderIds[parentId] = folders + (name to created.id)
            created.id
        } catch (error: Exception) {
            // When creation fails, the cache for parentId is dropped and refetched. If the folder
            // now exists its id is used; otherwise the original error is rethrown.
            expected.remove(parentId)
            folderIds.remove(parentId)
            loadListings(expected, folderIds, prefs, parentId).second[name] ?: throw error
        }
    }

    /**
     * Walks the tree depth-first and creates each remote folder before looking at its contents.
     * Every directory costs a listing request and possibly a create request.
     */
    private fun walk(
        expected: MutableMap<Int?, Map<String, TreeFile>>,
        items: MutableList<UploadItem>,
        prefs: SecurePrefs,
        folderIds: MutableMap<Int?, Map<String, Int>>,
        dir: DocumentFile,
        currentFolderId: Int,
    ) {
        for (doc in dir.listFiles()) {
            // Entries without a name or with a blank name are skipped entirely, including their
            // subtrees.
            val rawName = doc.name ?: continue
            val name = rawName.takeIf { it.isNotBlank() } ?: continue
            if (doc.isDirectory) {
                val childId = ensureChildFolder(prefs, folderIds, expected, name, currentFolderId)
                walk(expected, items, prefs, folderIds, doc, childId)
            } else if (doc.isFile) {
                val names = loadListings(expected, folderIds, prefs, currentFolderId).first.toMutableMap()
                val existing = names[name]
                // A negative length is clamped to 0.
                val localSize = doc.length().coerceAtLeast(0L)
                when {
                    // A name that is new to the folder is queued, and a placeholder TreeFile is
                    // stored so the cache reflects the pending upload.
                    existing == null -> {
                        names[name] = TreeFile(-1, name, localSize, null, currentFolderId)
                        expected[currentFolderId] = names
                        items.add(UploadItem(doc.uri, name, currentFolderId, localSize))
                    }
                    // An entry with a non-positive id, such as a placeholder from this run, is
                    // treated as absent and queued again.
                    existing.id <= 0 -> {
                        names[name] = TreeFile(-1, name, localSize, null, currentFolderId)
                        expected[currentFolderId] = names
                        items.add(UploadItem(doc.uri, name, currentFolderId, localSize))
                    }
                    else -> {
                        // A remote file with a real id and the same name is not overwritten. The
                        // clash is recorded together with the remote file's metadata for the user
                        // to resolve.
                        UploadIssuesStore.recordNameConflict(
                            name,
                            currentFolderId,
                            doc.uri.toString(),
                            localSize,
                            org.json.JSONObject()
                                .put("id", existing.id)
                                .put("name", existing.name)
                                .put("folder_id", currentFolderId)
                                .put("size_bytes", existing.sizeBytes)
                                .put("mime_type", existing.mimeType ?: org.json.JSONObject.NULL),
                        )
                    }
                }
            }
        }
    }

    /**
     * Uploads one item and updates its session row. It returns true on success or when the item is
     * queued for retry, and false when the failure is final.
     */
    private fun processItem(
        db: UploadSessionDb,
        sessionId: String,
        context: Context,
        prefs: SecurePrefs,
        savedBytes: Ref.LongRef,
        linkedCount: Ref.IntRef,
        retryQueue: ArrayDeque<Pair<UploadItem, Int>>,
        failed: Ref.IntRef,
        processed: Ref.IntRef,
        total: Int,
        progress: MutableIntState,
        folderName: String,
        statusText: MutableState<String>,
        scope: CoroutineScope,
        dedupText: MutableState<String>,
        item: UploadItem,
        maxRetries: Int,
        sessionIndex: Int,
    ): Boolean {
        return try {
            db.markItemStatus(sessionId, sessionIndex, "uploading")
            // Item progress blends into overall progress: with processed 3, total 10 and the item
            // at 50 %, this gives (300 + 50) / 10 = 35.
            val uploadResult = MeApiClient.uploadUri(
                context,
                prefs,
                item.uri,
                item.folderId,
                { percent: Int ->
                    progress.intValue = ((processed.element * 100.0 + percent) / total).toInt().coerceIn(0, 99)
                },
                { networkState: String ->
                    if (networkState.startsWith("paused")) {
                        // Any paused state other than the two named ones maps to "no_network".
                        val reason = when (networkState) {
                            "paused_wifi" -> "wifi_required"
                            "paused_metered" -> "metered"
                            else -> "no_network"
                        }
                        // The session points at the item in flight, on the retry pass too.
                        db.pause(sessionId, reason, sessionIndex)
                        statusText.value = NetworkPolicy.detailFor(reason)
                        SyncNotifier.showTransferProgress(
                            context, "Выгрузка папки: $folderName",
                            NetworkPolicy.detailFor(reason), progress.intValue, true,
                        )
                    } else {
                        // Any non-paused state resumes the session, but only if it is currently
                        // paused.
                        if (db.get(sessionId)?.status == "paused") {
                            db.resume(sessionId)
                        }
                    }
                },
                { result: JSONObject ->
                    scope.launch {
                        // Launched in scope and not awaited, so the dedup text may update after
                        // the item has already finished.
                        updateDedupStatus(result, processed, total, dedupText)
                    }
                },
                sessionDb = db,
                sessionId = sessionId,
                itemIndex = sessionIndex,
            )
            // Dedup figures are read from data.dedup; a missing saved_bytes adds 0.
            val dedup = uploadResult.optJSONObject("data")?.optJSONObject("dedup")
            if (dedup != null) {
                savedBytes.element += dedup.optLong("saved_bytes", 0L)
                if (dedup.optBoolean("linked", false)) {
                    linkedCount.element++
                }
            }
            db.markItemStatus(sessionId, sessionIndex, "done")
            true
        } catch (e: Exception) {
            // A transient error with attempts left is not counted as failed, and the session row
            // is not marked failed either.
            if (maxRetries > 0 && UploadIssuesStore.isTransient(e)) {
                retryQueue.addLast(item to maxRetries - 1)
                true
            } else {
                // Final failures are counted and also recorded as upload issues.
                failed.element++
                UploadIssuesStore.record(item.name, item.folderId, item.uri.toString(), item.sizeBytes, e)
                false
            }
        }
    }
}
