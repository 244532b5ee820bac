package ru.zenrovia.clouddrive.api

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.DeviceTransferProfile
import ru.zenrovia.clouddrive.transfer.FileChangedException
import ru.zenrovia.clouddrive.transfer.TransferGovernor
import ru.zenrovia.clouddrive.util.AppLog

object MeApiClient {

    /** Читает один чанк из Uri и выгружает его на сервер (шаг chunk-upload). */
    private fun readUriChunkedStep(
        context: Context,
        uri: Uri,
        prefs: SecurePrefs,
        onPhase: (String) -> Unit,
        isCancelled: () -> Boolean,
        uploaded: MutableSet<Int>,
        done: AtomicInteger,
        onProgress: ((Int) -> Unit)?,
        alreadyDone: Int,
        partSize: Int,
        size: Long,
        total: Int,
        meta: UriMeta,
        uploadId: Ref.ObjectRef<String>,
        lastGuardOffset: AtomicLong,
        p: Int,
    ) {
        if (isCancelled()) {
            throw ApiException("Загрузка отменена", 0, "cancelled")
        }
        val offset = p.toLong() * partSize
        val now = lastGuardOffset.get()
        // The integrity guard runs on the first chunk and after that only once the offset moves 8
        // MiB past the last guarded offset. For example, with 2 MiB parts it runs at p=0 and then
        // at p=4. compareAndSet makes only one parallel caller run it for each advance.
        if ((offset - now >= 8L * 1024 * 1024 || p == 0) && lastGuardOffset.compareAndSet(now, offset)) {
            uploadUriChunkedGuard(context, uri, meta, "выгрузки")
        }
        // Only the last chunk takes the remainder. For example, size=10 MiB and partSize=4 MiB
        // give total=3, and the last chunk is 2 MiB. If the file shrank, the length goes negative
        // and the upload is rejected as a changed file.
        val length = if (p == total - 1) (size - offset).toInt() else partSize
        if (length < 0) throw FileChangedException("Неверный размер чанка $p ($length)")
        val slice = readUriSlice(context, uri, offset, length)
        if (slice.size != length) throw FileChangedException("Файл изменился: чанк $p")
        val sliceSize = slice.size
        // The timeout allows 10 ms per byte, clamped to between 60 s and 600 s. A 4,096-byte slice
        // gets 60,000 ms, and any slice of 60,000 bytes or more gets 600,000 ms.
        val timeoutMs = (sliceSize * 10L).coerceIn(60_000L, 600_000L).toInt()
        val startChunk = System.nanoTime()
        try {
            withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedPutChunk(prefs, uploadId.element, p, slice, timeoutMs)
            }
            TransferGovernor.recordTransfer(
                bytes = sliceSize,
                seconds = (System.nanoTime() - startChunk) / 1_000_000_000.0,
                success = true,
                status = 200,
            )
        } catch (e: Exception) {
            // Failures are reported to the governor before rethrowing. Anything that isn't an
            // ApiException is recorded as status 500.
            TransferGovernor.recordTransfer(
                bytes = sliceSize,
                seconds = (System.nanoTime() - startChunk) / 1_000_000_000.0,
                success = false,
                status = if (e is ApiException) e.status else 500,
            )
            throw e
        }
        // A part is marked uploaded only after the PUT succeeds, so a resumed upload sends it
        // again.
        uploaded.add(p)
        val c = done.incrementAndGet()
        // Progress counts parts finished in earlier runs. For example, alreadyDone=3, c=2 and
        // total=10 give 50%.
        onProgress?.invoke(((alreadyDone + c) * 100) / total)
    }
    /** Потоковое скачивание: без чтения всего файла в RAM. */
    fun downloadFile(
        prefs: SecurePrefs,
        fileId: Int,
        dest: File,
        onProgress: ((Int) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
        context: Context? = null,
    ): File {
        context?.let { DeviceTransferProfile.apply(it) }
        dest.parentFile?.mkdirs()
        val path = "/api/v1/me/files/$fileId/content"
        AppLog.i("Скачивание file_id=$fileId → ${dest.absolutePath}")

        // Размер: через Range 0-0 и Content-Range
        var totalSize = 0L
        var useRange = false
        // This probe asks for one byte. A 206 response means ranges work, and Content-Range "bytes
        // 0-0/12345" gives totalSize=12345.
        val headConn = openSigned(prefs, "GET", path, ByteArray(0), null, 60_000)
        try {
            headConn.setRequestProperty("Range", "bytes=0-0")
            val code = headConn.responseCode
            if (code == 206) {
                useRange = true
                val cr = headConn.getHeaderField("Content-Range") ?: ""
                // A missing header or a total that isn't numeric leaves 0, which later forces the
                // single-stream download.
                totalSize = Regex("/(\\d+)\\s*$").find(cr)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                // дочитать тело probe
                val probeBuf = ByteArray(TransferGovernor.ioChunkBytes)
                // The probe body is read to the end before the connection is disconnected.
                headConn.inputStream.use { input -> while (input.read(probeBuf) >= 0) { } }
                if (totalSize <= 0) useRange = false
            } else if (code !in 200..299) {
                throw apiException(readBody(headConn), code)
            } else {
                // сервер не поддержал Range — закрываем поток, файл скачается целиком ниже
                headConn.inputStream.use { }
            }
        } finally {
            headConn.disconnect()
        }

        if (!useRange || totalSize <= 0L) {
            // fallback: один поток на диск
            return downloadFileFull(prefs, path, fileId, dest, onProgress, isCancelled)
        }

        // Preallocate файл
        RandomAccessFile(dest, "rw").use { it.setLength(totalSize) }

        data class Part(val index: Int, val start: Long, val end: Long)

        val partSizeBytes = TransferGovernor.rangeChunkBytes
        val parts = mutableListOf<Part>()
        var start = 0L
        var idx = 0
        while (start < totalSize) {
            // Ends are inclusive. For example, totalSize=10 with 4-byte parts gives 0-3, 4-7 and
            // 8-9.
            val end = minOf(totalSize - 1, start + partSizeBytes - 1)
            parts.add(Part(idx++, start, end))
            start = end + 1
        }
        val progressAccum = AtomicLong(0)
        val bufSize = TransferGovernor.ioChunkBytes

        try {
            TransferGovernor.mapPool(parts) { part ->
                if (isCancelled()) throw ApiException("Скачивание отменено")
                val partStarted = System.nanoTime()
                val conn = openSigned(prefs, "GET", path, ByteArray(0), null, 300_000)
                try {
                    conn.setRequestProperty("Range", "bytes=${part.start}-${part.end}")
                    val code = conn.responseCode
                    if (code != 206 && code !in 200..299) {
                        throw apiException(readBody(conn), code)
                    }
                    val wrote = BufferedInputStream(conn.inputStream).use { input ->
                        RandomAccessFile(dest, "rw").use { raf ->
                            raf.seek(part.start)
                            val buf = ByteArray(bufSize)
                            var written = 0
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                raf.write(buf, 0, n)
                                written += n
                            }
                            written
                        }
                    }
                    TransferGovernor.recordTransfer(
                        bytes = wrote,
                        seconds = (System.nanoTime() - partStarted) / 1_000_000_000.0,
                        success = true,
                        status = code,
                    )
                    // Bytes from all parallel parts go into one counter, and the percentage is
                    // capped at 100.
                    val sofar = progressAccum.addAndGet(wrote.toLong())
                    val pct = minOf(100, ((sofar * 100) / totalSize).toInt())
                    onProgress?.invoke(pct)
                } finally {
                    conn.disconnect()
                }
            }
        } catch (e: Exception) {
            // On any failure, including cancellation, the preallocated file is deleted.
            runCatching { dest.delete() }
            throw e
        }

        onProgress?.invoke(100)
        AppLog.i("Скачивание file_id=$fileId завершено (Range, $totalSize байт)")
        return dest
    }

    /** ZIP папки с сервера — один GET /archive. */
    fun downloadFolderArchive(
        prefs: SecurePrefs,
        folderId: Int,
        dest: File,
        onProgress: ((Int) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ): File {
        dest.parentFile?.mkdirs()
        val path = "/api/v1/me/folders/$folderId/archive"
        AppLog.i("Скачивание ZIP папки folder_id=$folderId → ${dest.absolutePath}")
        val conn = openSigned(prefs, "GET", path, ByteArray(0), null, 600_000)
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                // The server's error text is used when it isn't blank, with a generic message
                // otherwise.
                val err = runCatching {
                    conn.errorStream?.bufferedReader()?.readText()
                }.getOrNull()?.takeIf { it.isNotBlank() }
                throw apiException(err ?: "HTTP $code при скачивании ZIP папки", code)
            }
            // With an unknown length there are no progress updates until the final 100.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { outp ->
                    val buf = ByteArray(TransferGovernor.ioChunkBytes)
                    var read: Int
                    var done = 0L
                    while (true) {
                        // Cancellation is checked before every read.
                        if (isCancelled()) throw ApiException("Скачивание отменено")
                        read = input.read(buf)
                        if (read < 0) break
                        outp.write(buf, 0, read)
                        done += read
                        if (total > 0) {
                            onProgress?.invoke(minOf(100, ((done * 100) / total).toInt()))
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        onProgress?.invoke(100)
        AppLog.i("ZIP папки folder_id=$folderId готов")
        return dest
    }

}
