package ru.zenrovia.clouddrive.api

import android.content.Context
import android.net.Uri
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.FileChangedException
import ru.zenrovia.clouddrive.transfer.FixedChunker
import ru.zenrovia.clouddrive.transfer.NetworkPolicy
import ru.zenrovia.clouddrive.transfer.TransferGovernor
import ru.zenrovia.clouddrive.transfer.UploadSessionDb
import ru.zenrovia.clouddrive.util.AppLog

object MeApiClient {

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun uploadUriChunked(
        context: Context,
        prefs: SecurePrefs,
        uri: Uri,
        meta: UriMeta,
        folderId: Int?,
        onProgress: ((Int) -> Unit)? = null,
        onPhase: ((String) -> Unit)? = null,
        onStats: ((JSONObject) -> Unit)? = null,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
        isCancelled: () -> Boolean = { false },
        sessionDb: UploadSessionDb? = null,
        sessionId: String? = null,
        itemIndex: Int = -1,
        fileSha: String? = null,
    ): JSONObject {
        // Re-read so that a change between taking meta and starting the upload is caught before
        // anything is sent.
        val baseline = queryUriMeta(context, uri)
        if (baseline.size != meta.size)
            throw FileChangedException(
                "Файл «${meta.name}» изменился до начала выгрузки.",
            )
        // Защита источника SAF: сверяем размер и mtime (если провайдер их
        // отдаёт) с метой, снятой перед началом выгрузки.
        fun guard(phase: String) {
            val now = queryUriMeta(context, uri)
            if (now.size != baseline.size)
                throw FileChangedException(
                    "Файл «${baseline.name}» изменился во время $phase (размер).",
                )
            // mtime is compared only when both readings are positive, since a provider may not
            // report it; size is always checked.
            if (baseline.lastModified > 0L && now.lastModified > 0L &&
                now.lastModified != baseline.lastModified
            )
                throw FileChangedException(
                    "Файл «${baseline.name}» изменился во время $phase.",
                )
        }
        val mimeType = meta.mime ?: guessMime(meta.name)
            ?: "application/octet-stream"
        val fileSize = meta.size
        // The server may override this value, on init or from a saved session.
        val chunkSizeRecommended = pickChunkSize(fileSize, TransferGovernor.ewmaBps)
        onPhase?.invoke("uploading")

        var uploadId = getKnownUploadId(sessionDb, sessionId, itemIndex) ?: ""
        var chunkSize = chunkSizeRecommended
        var totalChunks = 0
        var missing: List<Int> = emptyList()

        // Возобновление сохранённой сессии, если сервер её ещё помнит.
        if (uploadId.isNotBlank()) {
            try {
                val st = withNetworkPause(context, prefs, onPhase, isCancelled) { chunkedStatus(prefs, uploadId) }
                // A saved session for a different size cannot be resumed, so it is aborted and a
                // new one is started.
                if (st.optLong("size_bytes", -1L) != fileSize) {
                    AppLog.w("Размер в сохранённой сессии $uploadId не совпадает, удаляем")
                    abortUpload(prefs, uploadId)
                    uploadId = ""
                } else {
                    chunkSize = st.optInt("chunk_size", chunkSizeRecommended).coerceAtLeast(1)
                    totalChunks = st.optInt("total_chunks", 1).coerceAtLeast(1)
                    missing = parseMissingIndices(st.optJSONArray("missing"))
                    // Nothing left to send: go straight to completion.
                    if (st.optBoolean("complete", false) || missing.isEmpty()) {
                        return completeOrPoll(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha, fileSize)
                    }
                }
            } catch (e: Exception) {
                // Only 404 and 410 mean the session is gone; any other error propagates.
                if (e is ApiException && e.status in listOf(404, 410)) {
                    AppLog.w("Сохранённая сессия $uploadId истекла, начинаем новую")
                    uploadId = ""
                } else throw e
            }
        }

        if (uploadId.isBlank()) {
            guard("инициализации")
            val init = withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedInit(
                    prefs,
                    meta.name,
                    fileSize,
                    mimeType,
                    folderId,
                    chunkSizeRecommended,
                    conflictPolicy,
                    replaceFileId,
                )
            }
            uploadId = init.optString("upload_id")
            chunkSize = init.optInt("chunk_size", chunkSizeRecommended).coerceAtLeast(1)
            totalChunks = init.optInt("total_chunks", 1).coerceAtLeast(1)
            if (uploadId.isBlank()) throw ApiException("Сервер не вернул upload_id")
            // A new session starts with every chunk missing.
            missing = (0 until totalChunks).toList()
            // A failure to persist is only logged and the upload goes on; the session just cannot
            // be resumed later.
            if (sessionDb != null && !sessionId.isNullOrBlank() && itemIndex >= 0) {
                try {
                    sessionDb.setItemUploadId(sessionId, itemIndex, uploadId)
                } catch (e: Exception) {
                    AppLog.w("Не удалось сохранить upload_id: ${e.message}")
                }
            }
        }

        // Chunks the server already holds count toward progress. With totalChunks 10 and 4
        // missing, uploadedParts is 6, and two more uploads give done 8, or 80%.
        val uploadedParts = totalChunks - missing.size
        // A concurrent set and atomics let the mapPool block update them without extra locking.
        val uploadedIndices = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())
        val uploadedCount = AtomicInteger(0)
        val lastProgress = AtomicLong(-1L)

        var pending = missing.toMutableList()
        var retries = 0
        val maxTransportRetries = 6
        val backoffMs = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, 30_000)

        while (pending.isNotEmpty()) {
            if (isCancelled()) {
                abortUpload(prefs, uploadId)
                throw ApiException("Загрузка отменена", status = 0, code = "cancelled")
            }
            try {
                TransferGovernor.mapPool(pending) { i ->
                    if (isCancelled())
                        throw ApiException("Загрузка отменена", status = 0, code = "cancelled")
                    // Offset is computed in Long so large files don't overflow Int. The last chunk
                    // is shorter: with fileSize 10_500_000 and chunkSize 4_194_304, chunk 2 starts
                    // at 8_388_608 and has len 2_111_392.
                    val offset = i * chunkSize.toLong()
                    val len = minOf(chunkSize.toLong(), fileSize - offset).toInt()
                    guard("выгрузки части")
                    val bytes = readUriSlice(context, uri, offset, len)
                    // A short read means the file shrank while being read.
                    if (bytes.size != len)
                        throw FileChangedException(
                            "Файл «${baseline.name}» изменился во время выгрузки.",
                        )
                    val sha = FixedChunker.sha256Hex(bytes)
                    val t0 = System.nanoTime()
                    try {
                        withNetworkPause(context, prefs, onPhase, isCancelled) {
                            uploadPart(prefs, sha, bytes)
                        }
                        TransferGovernor.recordTransfer(len, (System.nanoTime() - t0) / 1e9, true, 200)
                    } catch (e: Exception) {
                        TransferGovernor.recordTransfer(len, (System.nanoTime() - t0) / 1e9, false, 500)
                        throw e
                    }
                    uploadedIndices.add(i)
                    val done = uploadedParts + uploadedCount.incrementAndGet()
                    // Capped at 99, so 100 is never reported from here before completeOrPoll.
                    val pct = minOf(99, (done * 100L / totalChunks).toInt())
                    // getAndSet reports only a change of percentage, so repeats from parallel
                    // chunks are skipped.
                    if (lastProgress.getAndSet(pct.toLong()) != pct.toLong()) {
                        onProgress?.invoke(pct)
                    }
                }
                pending.clear()
            } catch (e: FileChangedException) {
                abortUpload(prefs, uploadId)
                throw e
            } catch (e: Exception) {
                // Обрыв сети во время chunked-выгрузки — пауза с нарастающей
                // задержкой и возобновление из `missing` серверной сессии.
                if (isCancelled() || (e is ApiException && e.code == "cancelled")) {
                    abortUpload(prefs, uploadId)
                    throw if (e is ApiException) e
                    else ApiException("Загрузка отменена", status = 0, code = "cancelled")
                } else if (!NetworkPolicy.isTransportError(e)) {
                    abortUpload(prefs, uploadId)
                    throw e
                } else {
                    if (retries >= maxTransportRetries) {
                        abortUpload(prefs, uploadId)
                        throw e
                    }
                    // The retries guard above caps the index at 5, matching the six delays: 1, 2,
                    // 4, 8, 15 and 30 s, about 60 s in total.
                    val waitMs = backoffMs[retries]
                    retries++
                    AppLog.w("Ошибка сети при выгрузке чанка, пауза $waitMs мс: ${e.message}")
                    Thread.sleep(waitMs)
                    // Сервер мог уже принять часть чанков — спрашиваем статус и
                    // доливаем только отсутствующие.
                    try {
                        val st = chunkedStatus(prefs, uploadId)
                        val serverMissing = parseMissingIndices(st.optJSONArray("missing"))
                        if (!st.optBoolean("complete", false) && serverMissing.isNotEmpty()) {
                            // Chunks that succeeded locally are dropped even if the server still
                            // lists them as missing, so they are not sent twice.
                            pending = serverMissing.filter { it !in uploadedIndices }.toMutableList()
                            continue
                        }
                        // The server reports every chunk present, so the upload is finished
                        // without resending.
                        return completeOrPoll(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha, fileSize)
                    } catch (e1: Exception) {
                        // A transport failure here falls through to the local estimate below;
                        // other errors abort.
                        if (!NetworkPolicy.isTransportError(e1)) {
                            abortUpload(prefs, uploadId)
                            throw e1
                        }
                    }
                    // Статус недоступен из-за сети — недостающие = те чанки,
                    // что не попали во множество принятых (uploadedIndices).
                    pending = (0 until totalChunks).filter { it !in uploadedIndices }.toMutableList()
                }
            }
        }

        if (pending.isNotEmpty()) {
            abortUpload(prefs, uploadId)
            throw ApiException("Не удалось завершить chunked-загрузку")
        }

        return completeOrPoll(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha, fileSize)
    }

}
