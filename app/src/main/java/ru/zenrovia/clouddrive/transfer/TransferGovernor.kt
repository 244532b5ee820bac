package ru.zenrovia.clouddrive.transfer

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * Адаптивный AIMD-губернатор пропускной способности: EWMA-оценка скорости линка, общий бюджет
 * слотов на upload/download, неблокирующий `acquireSlot` с 30-мс поллом и AIMD-перенастройка
 * `concurrency` в [recordTransfer]. Ошибка, 429 или 5xx дают backoff на 30 с.
 *
 * Ручки [rangeChunkBytes], [presentBatchSize] и [ioChunkBytes] задаются через [applyLimits];
 * до этого действуют дефолтные константы.
 */
object TransferGovernor {

    /** Дефолтная длина IO-чанка. */
    const val IO_CHUNK = 65536

    /** Дефолт range-чанка внутри файла. */
    const val RANGE_CHUNK = 512 * 1024

    /** Дефолт размера present-батча. */
    const val PRESENT_BATCH = 512

    const val ALPHA = 0.30

    const val MIN_CONCURRENCY = 1
    const val MAX_CONCURRENCY = 12

    /** Потолок одновременных сетевых передач (общий бюджет слотов). */
    const val GLOBAL_BUDGET = 16

    /** Стартуем консервативно; разгон при здоровом запасе. */
    const val START_CONCURRENCY = 2

    const val TARGET_UTIL_MIN = 0.40
    const val TARGET_UTIL_MAX = 0.75

    /** Потолки concurrency (разгон) и бюджета слотов; задаются через [applyLimits]. */
    @Volatile var maxConcurrencyCap: Int = MAX_CONCURRENCY
        private set
    @Volatile var globalBudgetCap: Int = GLOBAL_BUDGET
        private set

    /** Range-чанк внутри файла и размер present-батча — дефолт = константы, иначе из профиля устройства. */
    @Volatile var rangeChunkBytes: Int = RANGE_CHUNK
        private set
    @Volatile var presentBatchSize: Int = PRESENT_BATCH
        private set
    /** IO-чанк (дефолт = константа, иначе из профиля устройства). */
    @Volatile var ioChunkBytes: Int = IO_CHUNK
        private set

    /** Применяет транспортные лимиты профиля устройства. */
    fun applyLimits(limits: DeviceTransferProfile.Limits) {
        maxConcurrencyCap = limits.maxConcurrency.coerceIn(MIN_CONCURRENCY, MAX_CONCURRENCY)
        globalBudgetCap = limits.globalBudget.coerceIn(1, GLOBAL_BUDGET)
        // This has a lower bound only. A range chunk is never smaller than one IO chunk.
        rangeChunkBytes = limits.rangeChunk.coerceAtLeast(IO_CHUNK)
        presentBatchSize = limits.presentBatch.coerceIn(64, PRESENT_BATCH)
        ioChunkBytes = limits.ioChunk.coerceIn(16384, IO_CHUNK)
        // concurrency не выше нового потолка.
        concurrency = min(concurrency, maxConcurrencyCap)
    }

    @Volatile private var concurrency = START_CONCURRENCY
    @Volatile private var targetUtil = TARGET_UTIL_MIN
    @Volatile var ewmaBps = 0.0
        private set
    @Volatile private var backoffUntil = 0L

    // Bounded-пул слотов: acquire не блокирует — поллер переспрашивает с паузой 30 мс;
    // release = декремент.
    private val inflight = AtomicInteger(0)

    // AIMD-гистерезис: сигнал к смене concurrency должен подтвердиться подряд.
    private var headroomStreak = 0
    private var pressureStreak = 0

    /** Текущий лимит concurrency с уменьшением на 1 во время backoff (read-only). */
    fun getConcurrency(): Int {
        // During backoff the limit drops by one but never below 1.
        val c = if (System.currentTimeMillis() < backoffUntil) max(1, concurrency - 1) else concurrency
        return min(c, maxConcurrencyCap)
    }

    /** Без блокировки: true = слот захвачен, вызвавший обязан [releaseSlot]. Потолок — [globalBudgetCap]. */
    fun acquireSlot(): Boolean {
        while (true) {
            val cur = inflight.get()
            if (cur >= globalBudgetCap) return false
            // If another thread changed the count in between, the check against the cap is
            // repeated.
            if (inflight.compareAndSet(cur, cur + 1)) return true
        }
    }

    fun releaseSlot() {
        // Clamping at 0 keeps an unmatched release from making the count negative.
        inflight.updateAndGet { max(0, it - 1) }
    }

    // AIMD-петля: учитывает замер передачи и подстраивает concurrency; ошибка, 429 или 5xx — backoff.
    @Synchronized
    fun recordTransfer(bytes: Int, tSec: Double, ok: Boolean = true, status: Int = 200) {
        // Zero or negative time or bytes are ignored, which also avoids dividing by zero.
        if (tSec <= 0 || bytes <= 0) return
        val sample = bytes.toDouble() / tSec
        if (!ok || status == 429 || status >= 500) {
            concurrency = max(MIN_CONCURRENCY, concurrency - 1)
            targetUtil = TARGET_UTIL_MIN
            headroomStreak = 0
            pressureStreak = 0
            backoffUntil = System.currentTimeMillis() + 30_000
            // A failed sample only seeds an empty estimate and is never blended into an existing
            // one.
            if (ewmaBps <= 0) ewmaBps = sample
            return
        }

        val prevEwma = ewmaBps
        // Weight 0.30 goes to the new sample. With an EWMA of 1000 B/s and a sample of 2000 B/s,
        // the result is 0.3*2000 + 0.7*1000 = 1300.
        ewmaBps = if (ewmaBps > 0) ALPHA * sample + (1 - ALPHA) * ewmaBps else sample
        // Замер сравнивается с прежней EWMA; при первом замере — с новой.
        val avg = if (prevEwma > 0) prevEwma else ewmaBps

        // Гистерезис: сигнал к смене concurrency подтверждается 2 кадрами подряд (иначе петляет).
        if (sample >= 0.88 * avg) {
            headroomStreak += 1; pressureStreak = 0
            if (headroomStreak >= 2) { concurrency = min(maxConcurrencyCap, concurrency + 1); targetUtil = min(TARGET_UTIL_MAX, targetUtil + 0.05); headroomStreak = 0 }
        } else if (sample < avg * 0.55) {
            pressureStreak += 1; headroomStreak = 0
            if (pressureStreak >= 2) { concurrency = max(MIN_CONCURRENCY, concurrency - 1); targetUtil = max(TARGET_UTIL_MIN, targetUtil - 0.08); pressureStreak = 0 }
        } else {
            headroomStreak = 0; pressureStreak = 0
        }

        // Целевая concurrency из targetUtil; за один замер растёт не более чем на 1.
        val linkBps = max(ewmaBps, 1.0)
        // linkBps equals ewmaBps once the estimate reaches 1 B/s, so the target is about
        // targetUtil * concurrency. For example, 0.40 * 2 = 0.8 truncates to 0 and is replaced by
        // MIN_CONCURRENCY.
        val targetConcurrency = (targetUtil * (ewmaBps * max(1, concurrency)) / linkBps).toInt().let { if (it == 0) MIN_CONCURRENCY else it }
        // The outer max keeps concurrency from ever dropping here. It rises by at most 1 per
        // sample and stays within MIN_CONCURRENCY..maxConcurrencyCap.
        concurrency = max(MIN_CONCURRENCY, min(maxConcurrencyCap, max(concurrency, min(targetConcurrency, concurrency + 1))))
    }

    /**
     * Бюджетированный пул: до [getConcurrency] потоков, каждая задача захватывает слот перед
     * [worker] (поллинг 30 мс) и гарантированно отпускает его в finally. Исключение воркера
     * пробрасывается вызывающему.
     */
    fun <T> mapPool(items: List<T>, worker: (T) -> Unit) {
        if (items.isEmpty()) return
        val workers = max(1, min(getConcurrency(), min(items.size, globalBudgetCap)))
        val pool = Executors.newFixedThreadPool(workers)
        try {
            items.map { item ->
                pool.submit {
                    // The slot budget is shared by every caller, so a pool thread can wait here
                    // while other pools hold all the slots.
                    while (!acquireSlot()) java.lang.Thread.sleep(30L)
                    try {
                        worker(item)
                    } finally {
                        releaseSlot()
                    }
                }
            }.forEach { f ->
                try {
                    f.get()
                } catch (e: ExecutionException) {
                    // Queued items are dropped and running ones interrupted, so the error leaves
                    // without waiting for the rest.
                    pool.shutdownNow()
                    // Пробрасываем исходное исключение воркера.
                    val c = e.cause
                    // Unchecked causes are rethrown as they are. A checked cause stays wrapped in
                    // ExecutionException.
                    if (c is RuntimeException) throw c
                    if (c is Error) throw c
                    throw e
                }
            }
        } finally {
            pool.shutdown()
            // Waits for the items still running; after a worker's error only interrupted ones.
            pool.awaitTermination(1, TimeUnit.HOURS)
        }
    }
}
