package ru.zenrovia.clouddrive.api

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.FileChangedException
import ru.zenrovia.clouddrive.transfer.FixedChunker
import ru.zenrovia.clouddrive.transfer.NetworkPolicy
import ru.zenrovia.clouddrive.transfer.UploadSessionDb
import ru.zenrovia.clouddrive.util.AppLog
import java.io.BufferedInputStream
import java.security.MessageDigest

object MeApiClient {

    private fun uploadUriHash(
        prefs: SecurePrefs,
        contentHash: String,
        meta: UriMeta,
    ): JSONObject = byContentHash(prefs, contentHash, meta.size)

    private fun uploadUriLink(
        prefs: SecurePrefs,
        meta: UriMeta,
        contentHash: String,
        mimeType: String,
        folderId: Int?,
        conflictPolicy: String?,
        replaceFileId: Int?,
    ): JSONObject =
        linkContent(
            prefs,
            meta.name,
            contentHash,
            meta.size,
            mimeType,
            folderId,
            conflictPolicy,
            replaceFileId
        )

    /**
     * Выполнить блок с паузой на «поехавшей» сети: retry только при транспортной
     * ошибке, и только после того, как NetworkPolicy подтвердит, что сеть снова
     * подходит. Финальная неустранимая ошибка пробрасывается как есть.
     * isCancelled → ApiException(cancelled) без лишних попыток.
     */
    private fun <T> withNetworkPause(
        context: Context,
        prefs: SecurePrefs,
        onPhase: ((String) -> Unit)?,
        isCancelled: () -> Boolean = { false },
        block: () -> T,
    ): T {
        var attempt = 0
        while (true) {
            if (isCancelled()) throw ApiException("Загрузка отменена", 0, "cancelled")
            // Проверяем пригодность сети ДО попытки.
            NetworkPolicy.ensureAllowedOrThrow(context, prefs, onPhase, isCancelled)
            try {
                return block()
            } catch (e: Exception) {
                if (!NetworkPolicy.isTransportError(e)) throw e
                // With MAX_NETWORK_RETRIES = 8, the block runs at most 8 times: the 8th transport
                // error is rethrown. Any non-transport error is rethrown at once without a pause.
                if (attempt++ >= MAX_NETWORK_RETRIES - 1) throw e
                AppLog.i("Сеть пропала во время выгрузки — пауза (попытка $attempt)")
                onPhase?.invoke("paused")
                // Waits until the network is allowed again; the loop then checks cancellation and
                // ensureAllowedOrThrow once more before retrying.
                NetworkPolicy.awaitAllowed(context, prefs, { code, _ -> onPhase?.invoke(NetworkPolicy.phaseLabel(code)) }, isCancelled)
            }
        }
    }

    /**
     * SHA-256 файла по потоку.
     * Прогресс 1..15. onGuard вызывается не чаще раза на 8 МиБ прочитанного
     * и один раз в конце.
     */
    private fun hashUri(
        context: Context,
        uri: Uri,
        size: Long,
        onProgress: ((Int) -> Unit)? = null,
        onGuard: (() -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ): String {
        // An empty or unknown-size file opens no stream and gets the hash of an empty array.
        if (size <= 0L) {
            onProgress?.invoke(15)
            onGuard?.invoke()
            return FixedChunker.sha256Hex(ByteArray(0))
        }
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536)
        var done = 0L
        var lastPct = -1
        var lastGuardAt = 0L
        (context.contentResolver.openInputStream(uri)
            ?: throw ApiException("Не удалось открыть файл для чтения")).use { raw ->
            BufferedInputStream(raw).use { input ->
                while (done < size) {
                    if (isCancelled()) throw ApiException("Загрузка отменена", 0, "cancelled")
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                    done += n
                    // Maps bytes read onto 1..15, e.g. 50 MiB of 100 MiB gives 1 + 14*50/100 = 8.
                    val pct = (1 + (14 * done) / size).toInt().coerceIn(1, 15)
                    if (pct != lastPct) {
                        lastPct = pct
                        onProgress?.invoke(pct)
                    }
                    if (done - lastGuardAt >= 8L * 1024 * 1024) {
                        onGuard?.invoke()
                        lastGuardAt = done
                    }
                }
            }
        }
        // Always called once after reading, even when the last 8 MiB step was not reached.
        onGuard?.invoke()
        // A short read (EOF before size) or an overshoot means the content no longer matches the
        // size the hash is for.
        if (done != size) {
            throw FileChangedException(
                "Файл изменился во время хэширования ($done ≠ $size)."
            )
        }
        return FixedChunker.toHex(md.digest())
    }

    /** Тот же файл уже лежит в облаке → совпадение по имени, папке и размеру. */
    private fun isMatchingFile(file: JSONObject, name: String, folderId: Int?, size: Long, replaceFileId: Int?): Boolean {
        return file.optString("name") == name &&
            jsonIntOrNull(file, "folder_id") == folderId &&
            file.optLong("size_bytes") == size &&
            (replaceFileId == null || file.optInt("id") != replaceFileId)
    }

    /**
     * Размер чанка под размер файла и скорость (EWMA), в пределах 1..64 МиБ.
     */
    private fun pickChunkSize(size: Long, ewmaBps: Double): Int {
        var c = when {
            size <= 64L shl 20 -> 1 shl 20    // ≤64 МиБ → 1 МиБ
            size <= 512L shl 20 -> 4 shl 20   // ≤512 МиБ → 4 МиБ
            size <= 2048L shl 20 -> 8 shl 20  // ≤2 ГиБ → 8 МиБ
            size <= 5L shl 30 -> 16 shl 20    // ≤5 ГиБ → 16 МиБ
            else -> 32 shl 20                 // >5 ГиБ → 32 МиБ
        }
        // Example: 1 GiB at 60 MiB/s gives 8 MiB doubled to 16 MiB. Under 1 MiB/s it is halved, so
        // a small file would drop to 512 KiB before the clamp raises it to 1 MiB.
        if (ewmaBps > 50.0 * 1024 * 1024) c *= 2 else if (ewmaBps < 1.0 * 1024 * 1024) c /= 2
        // The largest result, 32 MiB doubled, is 64 MiB, which still fits in Int.
        return c.coerceIn(1 shl 20, 64 shl 20)
    }

    private fun uploadResult(
        file: JSONObject,
        fileSha: String?,
        linked: Boolean = false,
        savedBytes: Long = 0L,
    ): JSONObject {
        // No parts are reported here, so parts_total and parts_reused are always 0. A null fileSha
        // is written as JSON null.
        val dedup = JSONObject()
            .put("linked", linked)
            .put("saved_bytes", savedBytes)
            .put("content_sha256", fileSha ?: JSONObject.NULL)
            .put("parts_total", 0)
            .put("parts_reused", 0)
        return JSONObject()
            .put("ok", true)
            .put("data", JSONObject().put("file", file).put("dedup", dedup))
    }

    private fun parseMissingIndices(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        val out = ArrayList<Int>()
        // Entries that are negative or not numbers (optInt falls back to -1) are dropped.
        for (i in 0 until arr.length()) arr.optInt(i, -1).takeIf { it >= 0 }?.let(out::add)
        return out
    }

    private fun getKnownUploadId(sessionDb: UploadSessionDb?, sessionId: String?, itemIndex: Int): String? {
        // Returns null without querying when the db is missing, the session id is blank or the
        // index is negative.
        if (sessionDb == null || sessionId.isNullOrBlank() || itemIndex < 0) return null
        return sessionDb.getItemUploadId(sessionId, itemIndex)
    }

    // ---------- chunked / staged (init, put, status, complete, abort) ----------

    fun chunkedInit(
        prefs: SecurePrefs, name: String, sizeBytes: Long, mimeType: String,
        folderId: Int?, chunkSize: Int,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        val body = JSONObject()
            .put("name", name)
            .put("folder_id", folderId ?: JSONObject.NULL)
            .put("size_bytes", sizeBytes)
            .put("mime_type", mimeType)
            .put("chunk_size", chunkSize)
        // Blank policies and non-positive replace ids are left out of the body.
        if (!conflictPolicy.isNullOrBlank()) body.put("conflict_policy", conflictPolicy)
        if (replaceFileId != null && replaceFileId > 0) {
            body.put("replace_file_id", replaceFileId)
        }
        return dataObject(requestJson(prefs, "POST", "/api/v1/me/uploads", body))
    }

    /** Загрузить один чанк (тело — сырые байты, без base64). */
    fun chunkedPutChunk(
        prefs: SecurePrefs, uploadId: String, index: Int, bytes: ByteArray,
        timeoutMs: Int = 180_000,
    ): JSONObject {
        val src = requestRaw(
            prefs, "PUT", "/api/v1/me/uploads/$uploadId/chunks/$index",
            bytes, "application/octet-stream", timeoutMs
        )
        return dataObject(src)
    }

    /** Статус сессии загрузки. */
    fun chunkedStatus(prefs: SecurePrefs, uploadId: String): JSONObject =
        dataObject(requestJson(prefs, "GET", "/api/v1/me/uploads/$uploadId", null))

    /**
     * Завершить сессию: mode=sync или async.
     */
    fun chunkedComplete(
        prefs: SecurePrefs, uploadId: String, mode: String = "sync",
        timeoutMs: Int = 120_000,
    ): JSONObject {
        val body = JSONObject().put("mode", mode)
        // The body is serialized by hand so it can go through requestRaw with its own timeout.
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        return dataObject(
            requestRaw(
                prefs, "POST", "/api/v1/me/uploads/$uploadId/complete",
                bytes, "application/json", timeoutMs
            )
        )
    }

    /** Прервать сессию (DELETE). */
    fun chunkedAbort(prefs: SecurePrefs, uploadId: String): JSONObject =
        dataObject(requestJson(prefs, "DELETE", "/api/v1/me/uploads/$uploadId", null))

    /**
     * Best-effort abort: errors are only logged.
     */
    fun abortUpload(prefs: SecurePrefs, uploadId: String?) {
        // Sends no request when there is no session id.
        if (uploadId.isNullOrBlank()) return
        try {
            chunkedAbort(prefs, uploadId)
        } catch (e: Exception) {
            AppLog.w("Не удалось прервать сессию $uploadId: ${e.message}")
        }
    }

    private const val MAX_NETWORK_RETRIES = 8

    /** Завершить загрузку: файл из статуса, async complete или опрос фазы обработки. */
    private fun completeOrPoll(
        context: Context,
        prefs: SecurePrefs,
        uploadId: String,
        onPhase: ((String) -> Unit)?,
        onProgress: ((Int) -> Unit)?,
        isCancelled: () -> Boolean,
        fileSha: String?,
        size: Long,
    ): JSONObject {
        // Progress stops at 99 until a file object is returned.
        onPhase?.invoke("processing"); onProgress?.invoke(99)
        val status = withNetworkPause(context, prefs, onPhase, isCancelled) { chunkedStatus(prefs, uploadId) }
        val phase0 = status.optString("ingest_phase")
        val fileDone = status.optJSONObject("file")
        // Файл уже есть, а фаза не failed/queued/uploading/ready и не пустая.
        if (fileDone != null && phase0 != "failed" &&
            phase0 != "queued" && phase0 != "uploading" &&
            phase0 != "ready" && phase0 != ""
        ) {
            onProgress?.invoke(100); onPhase?.invoke("done")
            return uploadResult(fileDone, fileSha)
        }
        // Once all chunks are in, an async complete may return the file right away; otherwise
        // processing is polled.
        if (status.optBoolean("complete", false)) {
            val sub = withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedComplete(prefs, uploadId, mode = "async")
            }
            sub.optJSONObject("file")?.let { f ->
                onProgress?.invoke(100); onPhase?.invoke("done")
                return uploadResult(f, fileSha)
            }
        }
        return pollIngestPhase(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha)
    }

}
