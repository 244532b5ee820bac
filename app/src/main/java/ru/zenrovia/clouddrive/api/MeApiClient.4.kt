package ru.zenrovia.clouddrive.api

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.FileChangedException
import ru.zenrovia.clouddrive.transfer.FixedChunker
import ru.zenrovia.clouddrive.transfer.TransferGovernor
import ru.zenrovia.clouddrive.util.AppLog

object MeApiClient {

    private const val CHUNK_POLL_INTERVAL_MS = 1_500L
    private const val CHUNK_POLL_TIMEOUT_MS = 600_000L

    private fun pollIngestPhase(
        context: Context,
        prefs: SecurePrefs,
        uploadId: String,
        onPhase: ((String) -> Unit)?,
        onProgress: ((Int) -> Unit)?,
        isCancelled: () -> Boolean,
        fileSha: String,
    ): JSONObject {
        val deadline = System.currentTimeMillis() + CHUNK_POLL_TIMEOUT_MS
        while (!isCancelled()) {
            val body = withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedStatus(prefs, uploadId)
            }
            val phase = body.optString("ingest_phase")
            val ingestError = body.optString("error")
            val file = body.optJSONObject("file")
            // A file object alone does not finish the upload. The phase must also be outside the
            // in-progress, failed, ready and empty values, so a blank phase keeps polling.
            if (file != null && phase !in setOf("uploading", "queued", "failed", "ready", "")) {
                onProgress?.invoke(100)
                onPhase?.invoke("done")
                return uploadResult(file, fileSha)
            }
            // This runs after the success check. A non-blank error aborts even when the phase
            // still looks in progress.
            if (phase == "failed" || ingestError.isNotBlank()) {
                throw ApiException(
                    ingestError.ifBlank { "Ошибка обработки файла" },
                    status = 500,
                )
            }
            // The deadline is checked only after a status request, so at least one poll always
            // happens. With 1.5 s sleeps, 600 s allows about 400 polls.
            if (System.currentTimeMillis() > deadline) {
                throw ApiException("Превышен таймаут обработки файла", status = 504)
            }
            onPhase?.invoke("processing")
            Thread.sleep(CHUNK_POLL_INTERVAL_MS)
        }
        // Reached only when cancellation is seen at the top of the loop.
        throw ApiException("Загрузка отменена", status = 0, error = "cancelled")
    }

    /** Content-addressed dedup: parts by SHA-256, assemble, link. */
    private fun uploadUriCas(
        context: Context,
        prefs: SecurePrefs,
        uri: Uri,
        meta: UriMeta,
        folderId: Int?,
        onProgress: ((Int) -> Unit)?,
        onPhase: ((String) -> Unit)?,
        onCasStats: ((JSONObject) -> Unit)?,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        // Shared across attempts, so a retry sees what earlier attempts recorded.
        var sessionCreated = mutableSetOf<String>()
        var attempt = 1
        while (true) {
            try {
                if (attempt > 1) {
                    onPhase?.invoke("retrying")
                    onProgress?.invoke(1)
                    AppLog.i("CAS upload retry $attempt/3 for «${meta.name}»")
                }
                return uploadUriCasOnce(
                    context, prefs, uri, meta, folderId, onProgress, onPhase, onCasStats,
                    sessionCreated, conflictPolicy, replaceFileId,
                )
            } catch (e: FileChangedException) {
                val message = e.message.orEmpty()
                AppLog.i("CAS interrupted (file changed), attempt $attempt/3: $message")
                // The third FileChangedException empties the session set and ends the loop with
                // status 409.
                if (attempt >= 3) {
                    uploadUriCasReleaseSession(sessionCreated)
                    throw ApiException(
                        "Файл «${meta.name}» менялся во время выгрузки (3 попытки). $message",
                        status = 409,
                    )
                }
                if (attempt == 3) {
                    throw ApiException(
                        message.ifBlank { "Не удалось выгрузить файл" },
                    )
                }
                attempt++
            }
        }
    }

    private fun uploadUriCasReleaseSession(
        sessionCreated: MutableSet<String>,
        keep: Set<String> = emptySet(),
    ) {
        // Every entry not in keep is removed. With the default empty keep, the set is cleared.
        val toReleaseOnly = sessionCreated.filterNot { it in keep }.toSet()
        sessionCreated.removeAll(toReleaseOnly)
    }

    private fun uploadUriCasOnce(
        context: Context,
        prefs: SecurePrefs,
        uri: Uri,
        initialMeta: UriMeta,
        folderId: Int?,
        onProgress: ((Int) -> Unit)?,
        onPhase: ((String) -> Unit)?,
        onCasStats: ((JSONObject) -> Unit)?,
        sessionCreated: MutableSet<String>,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        val meta = queryUriMeta(context, uri)
        // Metadata is re-read so the size reflects the file now, not when it was queued. Zero-byte
        // files skip CAS and go to the chunked path.
        if (meta.size == 0L) return uploadUriChunked(context, prefs, uri, meta, folderId, onProgress, onPhase, onCasStats, conflictPolicy, replaceFileId)

        val sessionParams = uploadParams(prefs)
        // The server value is accepted only between 1 MiB and 64 MiB; otherwise 4 MiB is used. A
        // value of 8_388_608 stays 8 MiB, while 100 MiB falls back to 4 MiB.
        val partSize = sessionParams.optLong(
            "multipart_part_bytes",
            4_194_304L,
        ).let { value ->
            if (value in 1_048_576L..67_108_864L) value.toInt()
            else 4_194_304
        }

        onPhase?.invoke("hashing")
        onProgress?.invoke(1)
        val (chunks, fileSha) = try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FixedChunker.planStream(
                    BufferedInputStream(input),
                    meta.size,
                    partSize,
                    { progress: Int ->
                        onPhase?.invoke("hashing")
                        onProgress?.invoke(progress)
                    },
                    { uploadUriCasOnceGuard(context, uri, meta, "хэширования") },
                )
            } ?: throw ApiException("Не удалось открыть файл для чтения")
        } catch (e: IllegalStateException) {
            // A chunking failure becomes FileChangedException so the outer loop retries the whole
            // upload.
            throw FileChangedException(e.message ?: "Файл изменился во время хэширования.")
        }

        uploadUriCasOnceGuard(context, uri, meta, "проверки перед опросом")
        onPhase?.invoke("probing")
        onProgress?.invoke(16)

        // Type fallback order: current type, guess from current name, queued type, guess from
        // queued name, then generic binary.
        val mime = meta.mime ?: guessMime(meta.name) ?: initialMeta.mime
            ?: guessMime(initialMeta.name) ?: "application/octet-stream"

        val probe = byContentHash(prefs, fileSha, meta.size, partSize, chunks)
        if (probe.optBoolean("exists", false)) {
            val existing = probe.optJSONObject("file")
            // The existing file is reused only if the name and folder match and it is not the file
            // being replaced. Otherwise assembly still runs, even when every part exists.
            if (existing != null &&
                existing.optString("name") == meta.name &&
                jsonIntOrNull(existing, "folder_id") == folderId &&
                (replaceFileId == null || existing.optInt("id") != replaceFileId)
            ) {
                onProgress?.invoke(100)
                onPhase?.invoke("done")
                val uniqueChunks = chunks.map { chunk -> chunk.sha256.lowercase() }.toSet()
                // Only this file's chunk hashes are kept.
                sessionCreated.removeAll(sessionCreated.filterNot { it in uniqueChunks }.toSet())
                val dedup = JSONObject()
                    .put("linked", true)
                    .put("parts_total", chunks.size)
                    .put("parts_reused", chunks.size)
                    .put("saved_bytes", meta.size)
                    .put("content_sha256", fileSha)
                onCasStats?.invoke(dedup)
                return JSONObject()
                    .put("ok", true)
                    .put("data", JSONObject().put("file", existing).put("dedup", dedup))
            }
        }

        uploadUriCasOnceGuard(context, uri, meta, "проверки перед загрузкой")
        onPhase?.invoke("uploading")
        onProgress?.invoke(20)
        val missing = mutableListOf<Int>()
        probe.optJSONArray("missing_parts")?.let { arr ->
            for (i in 0 until arr.length()) missing.add(arr.optInt(i))
        }
        // Never zero, even when nothing is missing.
        val missingBytes = missing.sumOf { chunks[it].sizeBytes.toLong() }.coerceAtLeast(1L)
        fun reusedChunks(): List<FixedChunker.ChunkMeta> = chunks.filterIndexed { i, _ -> i !in missing }
        val partsTotal = chunks.size
        val partsReused = partsTotal - missing.size
        val bytesReused = reusedChunks().sumOf { it.sizeBytes.toLong() }
        val sent = AtomicLong(0)
        val casStatUploaded = AtomicInteger(0)
        // Initial stats with zero parts uploaded go out before any part transfer.
        uploadUriCasOnceEmitDedupStats(
            onCasStats, partsTotal, partsReused, bytesReused, fileSha, 0,
        )

        if (missing.isNotEmpty()) {
            TransferGovernor.mapPool(missing) { idx ->
                uploadMissingChunk(
                    chunks, context, prefs, onPhase,
                    sent, casStatUploaded, onProgress, missingBytes, uri, meta,
                    onCasStats, partsTotal, partsReused, bytesReused, fileSha,
                    idx,
                )
            }
        } else {
            // With nothing to send, progress jumps straight to 90. The milestones are 1 hashing,
            // 16 probing, 20 uploading, 92 assembling and 100 done.
            onProgress?.invoke(90)
        }

        // Each server-side step is preceded by a check that the source has not changed.
        uploadUriCasOnceGuard(context, uri, meta, "сборки на сервере")
        onPhase?.invoke("assembling")
        onProgress?.invoke(92)
        val parts = JSONArray()
        // Every chunk is listed in file order, reused and uploaded alike.
        chunks.forEach { chunk ->
            parts.put(JSONObject().put("sha256", chunk.sha256).put("size", chunk.sizeBytes))
        }
        // A blank re-read name falls back to the queued name.
        val assembleName = meta.name.takeIf { it.isNotBlank() } ?: initialMeta.name
        val result = assembleFile(
            prefs,
            assembleName,
            fileSha,
            meta.size,
            partSize,
            parts,
            mime,
            folderId,
            conflictPolicy,
            replaceFileId,
        )
        onProgress?.invoke(100)
        onPhase?.invoke("done")
        val sessionSha = chunks.map { it.sha256.lowercase() }.toSet()
        sessionCreated.removeAll(sessionCreated.filterNot { it in sessionSha }.toSet())
        AppLog.i("CAS загрузка «${meta.name}» завершена")
        // False here because a new file was assembled rather than an existing one linked.
        val linked = false
        val dedup = JSONObject()
            .put("linked", linked)
            .put("parts_total", partsTotal)
            .put("parts_reused", partsReused)
            .put("saved_bytes", bytesReused)
            .put("content_sha256", fileSha)
        onCasStats?.invoke(dedup)
        // The "data" wrapper is unwrapped when present.
        val payload = result.optJSONObject("data") ?: result
        return JSONObject()
            .put("ok", true)
            .put("data", JSONObject().put("file", payload).put("dedup", dedup))
    }

}
