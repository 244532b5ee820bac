package ru.zenrovia.clouddrive.transfer

import java.io.InputStream
import java.security.MessageDigest

/**
 * Фиксированный чанкинг.
 *
 * [planStream] за ОДИН проход потоково считает:
 *  - sha256 и sizeBytes каждого фиксированного чанка (границы каждые partSize байт);
 *  - общий sha256 файла.
 *
 * Прогресс «хэширование» (1..15) репортится по обработанным байтам в [onProgress].
 * Дополнительный [onGuard] зовётся примерно каждые [GUARD_EVERY] байт и в конце прохода.
 */
object FixedChunker {

    /** Размер фиксированной части по умолчанию. */
    const val DEFAULT_PART_SIZE = 4 * 1024 * 1024
    const val MIN_PART_SIZE = 1 * 1024 * 1024
    const val MAX_PART_SIZE = 64 * 1024 * 1024

    /** Стадии хеширования занимают полосу прогресса [HASH_PROGRESS_MIN..HASH_PROGRESS_MAX] (1..15). */
    private const val HASH_PROGRESS_MIN = 1
    private const val HASH_PROGRESS_MAX = 15

    private const val GUARD_EVERY = 8L * 1024 * 1024

    data class ChunkMeta(val sha256: String, val sizeBytes: Int, val offset: Long)

    /**
     * Хэширует [input] (длиной [size]) фиксированными чанками по [partSize] и возвращает
     * (метаданные чанков, общий sha256 файла) за единственный проход.
     *
     * @param onProgress бегущий прогресс (1..15) по обработанным байтам.
     * @param onGuard зовётся примерно каждые [GUARD_EVERY] байт и после последнего чанка.
     */
    fun planStream(
        input: InputStream,
        size: Long,
        partSize: Int,
        onProgress: ((Int) -> Unit)? = null,
        onGuard: (() -> Unit)? = null,
    ): Pair<List<ChunkMeta>, String> {
        /**
         * A size of zero or less is treated as empty: no chunks, and the hash of zero bytes.
         */
        val emptyFileSha = sha256Hex(ByteArray(0))
        if (size <= 0L) {
            // Пустой файл: сразу сообщаем завершённое хэширование.
            onProgress?.invoke(HASH_PROGRESS_MAX)
            return emptyList<ChunkMeta>() to emptyFileSha
        }
        val total = MessageDigest.getInstance("SHA-256")
        val metas = ArrayList<ChunkMeta>()
        var consumed = 0L
        var lastProgress = -1
        var lastGuardAt = 0L
        var offset = 0L

        fun report(now: Long) {
            if (onProgress == null) return
            val frac = now.coerceIn(0, size)
            // Maps bytes read onto 1..15. For example, 50 MiB of 100 MiB gives 1 + 50*14/100 = 8.
            // Only changed values are reported.
            val p = (HASH_PROGRESS_MIN + frac * (HASH_PROGRESS_MAX - HASH_PROGRESS_MIN) / size).toInt()
                .coerceIn(HASH_PROGRESS_MIN, HASH_PROGRESS_MAX)
            if (p != lastProgress) {
                lastProgress = p
                onProgress.invoke(p)
            }
        }

        fun maybeGuard(now: Long) {
            if (onGuard == null) return
            // Fires at most once per 8 MiB read, so with 4 MiB parts it runs after every second
            // chunk.
            if (now - lastGuardAt < GUARD_EVERY) return
            onGuard.invoke()
            lastGuardAt = now
        }

        report(0L)
        while (consumed < size) {
            // Only the last chunk can be shorter. For example, 10 MiB in 4 MiB parts gives chunks
            // of 4, 4 and 2 MiB.
            val toRead = minOf(partSize.toLong(), size - consumed).toInt()
            // A stream shorter than size yields a short chunk, then null on the next pass, so it
            // always ends in an exception. Bytes past size are never read.
            val chunk = readExact(input, toRead)
                ?: throw IllegalStateException("поток оборвался до конца нарезки")
            consumed += chunk.size
            total.update(chunk)
            metas.add(ChunkMeta(sha256Hex(chunk), chunk.size, offset))
            offset += chunk.size.toLong()
            report(consumed)
            maybeGuard(consumed)
        }
        /**
         * Called once more at the end, regardless of the interval.
         */
        onGuard?.invoke()
        if (consumed != size) {
            throw IllegalStateException("размер после хэширования не совпал ($consumed ≠ $size)")
        }
        /**
         * Forces 15 even if it was already reported, so listeners may see it twice.
         */
        onProgress?.invoke(HASH_PROGRESS_MAX)
        val fileSha = total.digest().toHex()
        return metas to fileSha
    }

    /** Читает до [n] байт; null, если поток кончился до первого байта, иначе — прочитанное. */
    private fun readExact(input: InputStream, n: Int): ByteArray? {
        if (n <= 0) return ByteArray(0)
        val buf = ByteArray(n)
        var read = 0
        while (read < n) {
            val r = input.read(buf, read, n - read)
            if (r < 0) return if (read == 0) null else buf.copyOf(read)
            read += r
        }
        return buf
    }

    fun sha256Hex(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data).toHex()

    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
