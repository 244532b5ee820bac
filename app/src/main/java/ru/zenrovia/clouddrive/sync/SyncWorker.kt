/*
 * Runs queued offline operations in the background as a WorkManager coroutine worker. Each run
 * first adds maintenance operations and promotes operations that were waiting for the network,
 * then takes up to eight runnable operations from OfflineQueue. It sends each one to an upload,
 * download, tree-refresh, camera auto-scan or notification-poll handler. Handlers throw
 * WaitingNetworkException to pause an operation, and doWork maps every outcome back onto the
 * queue. A summary string is stored in SecurePrefs, and the worker asks for a retry only when
 * nothing succeeded and nothing was paused.
 */
package ru.zenrovia.clouddrive.sync

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.time.Instant
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.NetworkPolicy
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore
import ru.zenrovia.clouddrive.ui.screens.loadSyncFolders
import ru.zenrovia.clouddrive.util.AppLog

/** Фоновая очередь: загрузки, выкачка, автосканирование. */
class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val prefs = SecurePrefs.create(applicationContext)
        // When sync is switched off or the device is not enrolled, the run ends as a success, so
        // WorkManager does not schedule a retry.
        if (!prefs.backgroundSyncEnabled || !prefs.isEnrolled) {
            return Result.success()
        }

        SyncScheduler.ensureMaintenanceOps(prefs)
        OfflineQueue.promoteWaitingNetwork(prefs)

        var processed = 0
        var errors = 0
        var waitingNetwork = 0
        // Caps a run at eight operations. return@repeat ends only the current iteration, so once
        // the queue is empty the remaining iterations just query it again and get null.
        repeat(8) {
            val op = OfflineQueue.nextRunnable(prefs) ?: return@repeat
            try {
                process(prefs, op)
                OfflineQueue.mark(prefs, op.id, OfflineOpStatus.DONE, "OK")
                processed++
            } catch (e: WaitingNetworkException) {
                waitingNetwork++
                OfflineQueue.markWaitingNetwork(prefs, op.id, e.message ?: "Ожидание сети")
                AppLog.i("SyncWorker ${op.type}: пауза сети — ${e.message}")
            } catch (e: Exception) {
                // This counter also rises for transport and transient errors, which the when below
                // counts as waitingNetwork as well.
                errors++
                val apiErr = e as? ApiException
                when {
                    // Name conflicts fail the operation for good and show a notification, instead
                    // of being retried.
                    apiErr != null && UploadIssuesStore.classify(apiErr) == "name_conflict" -> {
                        OfflineQueue.mark(prefs, op.id, OfflineOpStatus.FAILED, e.message ?: "Конфликт имени")
                        SyncNotifier.showTransferDone(
                            applicationContext,
                            op.label.ifBlank { "Выгрузка" },
                            ok = false,
                            message = "Конфликт имени — откройте «Файлы» → Проблемы",
                        )
                    }
                    // Transport errors and transient API errors pause the operation like a network
                    // wait; every other error goes to bumpRetry.
                    NetworkPolicy.isTransportError(e) || (apiErr != null && UploadIssuesStore.isTransient(e)) -> {
                        OfflineQueue.markWaitingNetwork(
                            prefs,
                            op.id,
                            e.message ?: "Нет сети — пауза",
                        )
                        waitingNetwork++
                    }
                    else -> OfflineQueue.bumpRetry(prefs, op.id, e.message ?: "Ошибка")
                }
                AppLog.e("SyncWorker ${op.type}: ${e.message}", e)
            }
        }

        val summary = "обработано=$processed ошибок=$errors пауза_сети=$waitingNetwork"
        prefs.lastBackgroundSyncAt = Instant.now().toString()
        prefs.lastBackgroundSyncStatus = summary
        AppLog.i("SyncWorker: $summary")
        // Example: errors=2, processed=0, waitingNetwork=0 gives retry; errors=1 with
        // waitingNetwork=1 from a transport failure gives success.
        return if (errors > 0 && processed == 0 && waitingNetwork == 0) Result.retry() else Result.success()
    }

    private fun process(prefs: SecurePrefs, op: OfflineOp) {
        val payload = OfflineQueue.payload(op)
        when (op.type) {
            OfflineOpType.UPLOAD -> handleUpload(prefs, payload)
            OfflineOpType.DOWNLOAD -> handleDownload(prefs, payload)
            // The returned tree is discarded; a call that does not throw marks the operation DONE.
            OfflineOpType.REFRESH_TREE -> MeApiClient.fetchTree(prefs, null)
            OfflineOpType.AUTO_SCAN -> handleAutoScan(prefs)
            OfflineOpType.NOTIFY_POLL -> handleNotifyPoll(prefs)
        }
    }

    private fun handleUpload(prefs: SecurePrefs, payload: JSONObject) {
        when (val v = NetworkPolicy.evaluate(applicationContext, prefs)) {
            is NetworkPolicy.Verdict.Blocked -> throw WaitingNetworkException(v.detail, v.code)
            NetworkPolicy.Verdict.Allowed -> {}
        }
        val uriStr = payload.optString("uri")
        // error() throws IllegalStateException, which doWork's generic catch routes to bumpRetry.
        if (uriStr.isBlank()) error("UPLOAD без uri")
        val parentId =
            if (payload.has("parent_id") && !payload.isNull("parent_id")) {
                payload.optInt("parent_id")
            } else {
                null
            }
        val uri = Uri.parse(uriStr)
        val displayName =
            payload.optString("name").ifBlank {
                uri.lastPathSegment ?: "файл"
            }
        // The size is best effort and only goes into the issue record; any query failure leaves it
        // at 0.
        var sizeBytes = 0L
        try {
            applicationContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val idx = c.getColumnIndex(OpenableColumns.SIZE)
                    if (idx >= 0) sizeBytes = c.getLong(idx).coerceAtLeast(0L)
                }
            }
        } catch (_: Exception) {
        }
        try {
            MeApiClient.uploadUri(
                applicationContext,
                prefs,
                uri,
                parentId,
                null,
                null,
            )
        } catch (e: Exception) {
            // Transport failures become a network pause, and no upload issue is recorded for them.
            if (NetworkPolicy.isTransportError(e)) {
                throw WaitingNetworkException(e.message ?: "Нет сети — пауза")
            }
            // Other failures are recorded and rethrown so that doWork can classify them.
            UploadIssuesStore.record(displayName, parentId, uriStr, sizeBytes, e)
            throw e
        }
    }

    private fun handleDownload(prefs: SecurePrefs, payload: JSONObject) {
        val fileId = payload.optInt("file_id")
        // optInt returns 0 for a missing key, so a payload without file_id fails here.
        if (fileId <= 0) error("DOWNLOAD без file_id")
        val nameRaw = payload.optString("name").ifBlank { "file_$fileId" }
        // Falls back to internal app storage when external storage is unavailable.
        val dir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: applicationContext.filesDir
        // Slashes and backslashes become underscores so the file stays inside dir, for example
        // "a/b.txt" becomes "a_b.txt".
        val safeName = nameRaw.replace(Regex("[\\\\/]"), "_")
        val dest = File(dir, safeName)
        MeApiClient.downloadFile(prefs, fileId, dest, context = applicationContext)
    }

    private fun handleNotifyPoll(prefs: SecurePrefs) {
        val since = prefs.lastNotifySinceId
        val items = MeApiClient.fetchNotifications(prefs, since, 30)
        if (items.isEmpty()) return
        val unread = items.filter { it.readAt == null }
        for (n in unread) {
            SyncNotifier.showInbox(
                applicationContext,
                n.id,
                n.title,
                n.body.ifBlank { n.type },
            )
        }
        // The since-id moves past every fetched item, read or not, so the same items are not
        // fetched again.
        val maxId = items.maxOf { it.id }
        if (maxId > since) prefs.lastNotifySinceId = maxId
        val unreadIds = unread.map { it.id }
        if (unreadIds.isNotEmpty()) {
            // Failures to mark items as read are ignored; the since-id has already advanced.
            runCatching { MeApiClient.markNotificationsRead(prefs, unreadIds) }
        }
    }

    private fun handleAutoScan(prefs: SecurePrefs) {
        when (val v = NetworkPolicy.evaluate(applicationContext, prefs)) {
            is NetworkPolicy.Verdict.Blocked -> {
                AppLog.i("AUTO_SCAN: пауза — ${v.detail}")
                throw WaitingNetworkException(v.detail, v.code)
            }
            NetworkPolicy.Verdict.Allowed -> {}
        }
        // A broken stored cursor falls back to an empty one.
        val cursor = runCatching { JSONObject(prefs.autoSyncCursorJson ?: "{}") }.getOrDefault(JSONObject())
        // The cursor is saved only after the scans return, so an exception leaves the stored
        // cursor unchanged.
        if (prefs.cameraAutoSyncEnabled) {
            scanMediaStore(prefs, cursor, "camera")
        }
        for (folder in loadSyncFolders(prefs)) {
            AppLog.i(
                "AUTO_SCAN: folder ${folder.name} uri=${folder.uri} " +
                    "(полная выгрузка — следующая итерация)",
            )
        }
        prefs.autoSyncCursorJson = cursor.toString()
    }

    private fun scanMediaStore(prefs: SecurePrefs, cursor: JSONObject, key: String) {
        // The "camera" entry holds a DATE_ADDED value in seconds, not a row id, and defaults to 0
        // so the first scan sees every image and video.
        val lastId = cursor.optLong(key, 0L)
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
        )
        val collection = MediaStore.Files.getContentUri("external")
        val selection =
            "${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR " +
                "${MediaStore.Files.FileColumns.MEDIA_TYPE}=?"
        val selectionArgs = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        )
        val sort = "${MediaStore.Files.FileColumns.DATE_ADDED} ASC"
        var maxAdded = lastId
        var enqueued = 0
        // When the query returns null, maxAdded stays at lastId and the cursor is written back
        // unchanged.
        applicationContext.contentResolver.query(collection, projection, selection, selectionArgs, sort)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val dateCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            // At most 15 items are enqueued per scan, oldest first, so the cursor never passes an
            // item left for the next scan. Items added in the same second as the last one still go.
            while (c.moveToNext()) {
                val added = c.getLong(dateCol)
                // Rows are sorted oldest first, so rows at or below the cursor are skipped.
                if (added <= lastId) continue
                // Example: with 15 enqueued and maxAdded=200, a row at 200 is still enqueued, the
                // next row at 201 breaks the loop, and the cursor becomes 200.
                if (enqueued >= 15 && added > maxAdded) break
                val id = c.getLong(idCol)
                val name = c.getString(nameCol) ?: "media_$id"
                // The content URI is built from the row _ID under the external Files collection.
                val uri = Uri.withAppendedPath(collection, id.toString())
                OfflineQueue.enqueue(
                    prefs,
                    OfflineOpType.UPLOAD,
                    name,
                    detail = "auto camera",
                    priority = 30,
                    payload = JSONObject().put("uri", uri.toString()),
                )
                if (added > maxAdded) maxAdded = added
                enqueued++
            }
        }
        // Changes only the in-memory JSON; handleAutoScan persists it.
        cursor.put(key, maxAdded)
    }
}
