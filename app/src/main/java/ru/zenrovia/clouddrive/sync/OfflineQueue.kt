/*
 * Keeps a persisted, newest-first list of offline operations as one JSON array string in
 * SecurePrefs, and picks which one runs next. Every mutating call reads the whole array through
 * list, changes it in memory and writes it back through save, so each call sees the result of the
 * previous one. An op starts PENDING, counts failures through bumpRetry, can park in
 * WAITING_NETWORK until promoteWaitingNetwork returns it to PENDING, and is set DONE or FAILED
 * through mark or bumpRetry; clearDone drops DONE entries. Field names and defaults in parseOp and
 * save must stay in step.
 */
package ru.zenrovia.clouddrive.sync

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.util.AppLog

/** Очередь офлайн-операций + приоритеты + авто-ретраи. */
object OfflineQueue {
    /**
     * Cap on stored ops; enqueue trims past it from the tail, which holds the oldest entries.
     */
    private const val MAX_ITEMS = 100
    /**
     * An op whose attempts reach this count is set FAILED by bumpRetry and filtered out by
     * nextRunnable.
     */
    private const val MAX_ATTEMPTS = 5

    fun list(prefs: SecurePrefs): List<OfflineOp> {
        // No stored value yields an empty queue.
        val raw = prefs.offlineQueueJson ?: return emptyList()
        // A parse failure of the array as a whole is logged and yields an empty list instead of
        // throwing; entries that are not objects are skipped one by one.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    add(parseOp(o))
                }
            }
        }.getOrElse {
            AppLog.w("Не удалось прочитать offline queue", it)
            emptyList()
        }
    }

    fun enqueue(
        prefs: SecurePrefs,
        type: OfflineOpType,
        label: String,
        detail: String,
        status: OfflineOpStatus = OfflineOpStatus.PENDING,
        priority: Int = 10,
        payload: JSONObject = JSONObject(),
    ): OfflineOp {
        // Both createdAt and nextRunAt are set to now, so a new PENDING op is due at once;
        // attempts start at zero.
        val op = OfflineOp(
            id = UUID.randomUUID().toString(),
            type = type,
            label = label,
            status = status,
            detail = detail,
            createdAt = Instant.now().toString(),
            priority = priority,
            payloadJson = payload.toString(),
            attempts = 0,
            nextRunAt = Instant.now().toString(),
        )
        val list = list(prefs).toMutableList()
        // Inserting at index 0 keeps the list newest-first, so trimming removes from the end: with
        // 100 ops stored, adding one drops the oldest, whatever its status.
        list.add(0, op)
        while (list.size > MAX_ITEMS) list.removeAt(list.lastIndex)
        save(prefs, list)
        AppLog.i("Offline queue: +${type.name} «$label» p=$priority (${status.name})")
        return op
    }

    /**
     * Picks PENDING ops that are under MAX_ATTEMPTS and whose nextRunAt has passed. FAILED is
     * final (a name conflict, a cancel, or the fifth failure), so it is never picked again. A
     * missing or unparseable nextRunAt counts as due. Lower priority numbers run first, and ties
     * go by createdAt.
     */
    fun nextRunnable(prefs: SecurePrefs, now: Instant = Instant.now()): OfflineOp? =
        list(prefs)
            .filter { it.status == OfflineOpStatus.PENDING }
            .filter { it.attempts < MAX_ATTEMPTS }
            .filter { op ->
                op.nextRunAt?.let { runAt ->
                    runCatching { Instant.parse(runAt) }.getOrNull()?.let { !it.isAfter(now) }
                } ?: true
            }
            .sortedWith(compareBy<OfflineOp> { it.priority }.thenBy { it.createdAt })
            .firstOrNull()

    fun promoteWaitingNetwork(prefs: SecurePrefs): Int {
        val now = Instant.now().toString()
        var n = 0
        // Released ops are made due at once and keep their attempts count, so they continue their
        // existing retry budget.
        val updated = list(prefs).map { op ->
            if (op.status != OfflineOpStatus.WAITING_NETWORK) return@map op
            n++
            op.copy(
                status = OfflineOpStatus.PENDING,
                detail = "Сеть доступна — продолжение",
                nextRunAt = now,
            )
        }
        // Nothing is written when no op was waiting; the returned count tells the caller whether
        // any work was released.
        if (n > 0) save(prefs, updated)
        return n
    }

    fun markWaitingNetwork(prefs: SecurePrefs, id: String, detail: String) =
        mark(prefs, id, OfflineOpStatus.WAITING_NETWORK, detail)

    fun mark(prefs: SecurePrefs, id: String, status: OfflineOpStatus, detail: String? = null) {
        val updated = list(prefs).map { op ->
            if (op.id != id) return@map op
            // A null detail keeps the old text. An unknown id leaves the list unchanged, but it is
            // still saved and logged.
            op.copy(status = status, detail = detail ?: op.detail)
        }
        save(prefs, updated)
        AppLog.i("Offline queue: $id → ${status.name}")
    }

    fun bumpRetry(prefs: SecurePrefs, id: String, error: String) {
        val updated = list(prefs).map { op ->
            if (op.id != id) return@map op
            val attempts = op.attempts + 1
            // The delay doubles from 30 s, using the count before this failure: attempts 0 gives
            // 30 s, 1 gives 60, 2 gives 120, 3 gives 240, 4 gives 480. The shift is capped at 6
            // and the result at 3600 s.
            val delaySec = minOf(3600L, 30L * (1L shl op.attempts.coerceAtLeast(0).coerceAtMost(6)))
            // The fifth failure (attempts 4 to 5) sets FAILED; earlier ones stay PENDING with
            // nextRunAt pushed forward, which nextRunnable checks.
            op.copy(
                status = if (attempts >= MAX_ATTEMPTS) OfflineOpStatus.FAILED else OfflineOpStatus.PENDING,
                detail = error,
                attempts = attempts,
                nextRunAt = Instant.now().plusSeconds(delaySec).toString(),
            )
        }
        save(prefs, updated)
        AppLog.i("Offline queue: $id retry")
    }

    fun clearDone(prefs: SecurePrefs) {
        save(prefs, list(prefs).filterNot { it.status == OfflineOpStatus.DONE })
    }

    /**
     * A corrupt payload yields an empty object instead of an exception.
     */
    fun payload(op: OfflineOp): JSONObject =
        runCatching { JSONObject(op.payloadJson) }.getOrDefault(JSONObject())

    /**
     * Missing or unknown fields fall back to defaults: type UPLOAD, status PENDING, priority 10,
     * attempts 0, payload "{}". A blank next_run_at becomes null, which nextRunnable treats as
     * due.
     */
    private fun parseOp(o: JSONObject) = OfflineOp(
        id = o.optString("id"),
        type = runCatching { OfflineOpType.valueOf(o.optString("type")) }.getOrDefault(OfflineOpType.UPLOAD),
        label = o.optString("label"),
        status = runCatching { OfflineOpStatus.valueOf(o.optString("status")) }.getOrDefault(OfflineOpStatus.PENDING),
        detail = o.optString("detail"),
        createdAt = o.optString("created_at"),
        priority = o.optInt("priority", 10),
        payloadJson = o.optString("payload").ifBlank { "{}" },
        attempts = o.optInt("attempts", 0),
        nextRunAt = o.optString("next_run_at").ifBlank { null },
    )

    /**
     * Overwrites the whole stored array. A null nextRunAt is written as an empty string, which
     * parseOp reads back as null.
     */
    private fun save(prefs: SecurePrefs, items: List<OfflineOp>) {
        val arr = JSONArray()
        items.forEach { op ->
            arr.put(
                JSONObject()
                    .put("id", op.id)
                    .put("type", op.type.name)
                    .put("label", op.label)
                    .put("status", op.status.name)
                    .put("detail", op.detail)
                    .put("created_at", op.createdAt)
                    .put("priority", op.priority)
                    .put("payload", op.payloadJson)
                    .put("attempts", op.attempts)
                    .put("next_run_at", op.nextRunAt ?: ""),
            )
        }
        prefs.offlineQueueJson = arr.toString()
    }
}
