/*
 * Exercises OfflineQueue against JSON kept in SecurePrefs: the order in which runnable ops are
 * picked, retry back-off up to a final failure, and the one-time promotion of ops paused for the
 * network. Ops are picked by nextRunnable, changed by mark, bumpRetry or markWaitingNetwork, and
 * read back with list. Each step writes through one SecurePrefs instance and reads through new
 * ones, so every assertion sees only what was persisted.
 */
package ru.zenrovia.clouddrive.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.security.SecurePrefs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineQueueTest {
    // A second instance reads the same store, as the worker's and the UI's instances do.
    private fun prefs() = SecurePrefs.create(ApplicationProvider.getApplicationContext())

    /**
     * Builds a raw stored entry with the fields the queue JSON holds, so a test can seed the queue
     * directly instead of going through enqueue.
     */
    private fun op(id: String, priority: Int, createdAt: String, status: String = "PENDING") =
        JSONObject().put("id", id).put("type", "UPLOAD").put("label", id).put("status", status)
            .put("detail", "").put("created_at", createdAt).put("priority", priority)
            .put("payload", "{}").put("attempts", 0).put("next_run_at", "")

    @Test
    fun lowestPriorityThenOldestRunsFirst() {
        // At equal priority 10, created_at breaks the tie, so early (created a day before late)
        // wins. bg at 30 comes after both, and the DONE entry is skipped even though its priority
        // 0 is the lowest.
        prefs().offlineQueueJson = JSONArray()
            .put(op("late", 10, "2026-01-02T00:00:00Z"))
            .put(op("bg", 30, "2025-01-01T00:00:00Z"))
            .put(op("done", 0, "2025-01-01T00:00:00Z", "DONE"))
            .put(op("early", 10, "2026-01-01T00:00:00Z"))
            .toString()
        assertEquals("early", OfflineQueue.nextRunnable(prefs())?.id)
        OfflineQueue.mark(prefs(), "early", OfflineOpStatus.DONE)
        assertEquals("late", OfflineQueue.nextRunnable(prefs())?.id)
        // A failed op (name conflict, cancel) is final and is not picked again.
        OfflineQueue.mark(prefs(), "late", OfflineOpStatus.FAILED, "Отменено")
        assertEquals("bg", OfflineQueue.nextRunnable(prefs())?.id)

        // A new op at priority 0 goes ahead of bg and also heads the output of list.
        val added = OfflineQueue.enqueue(prefs(), OfflineOpType.UPLOAD, "share", "x", priority = 0)
        assertEquals(added.id, OfflineQueue.nextRunnable(prefs())?.id)
        assertEquals(added.id, OfflineQueue.list(prefs()).first().id)
    }

    @Test
    fun retryBacksOffAndFailsAtFifthAttempt() {
        val id = OfflineQueue.enqueue(prefs(), OfflineOpType.UPLOAD, "a", "x").id
        val now = Instant.now()
        // One failure sets a back-off: the op is not runnable at now, but it is runnable 31 s
        // later.
        OfflineQueue.bumpRetry(prefs(), id, "HTTP 500")
        assertNull(OfflineQueue.nextRunnable(prefs(), now))
        assertEquals(id, OfflineQueue.nextRunnable(prefs(), now.plusSeconds(31))?.id)
        // Four more failures make five attempts, which leaves the op FAILED; even 100 000 s later
        // it is not picked.
        repeat(4) { OfflineQueue.bumpRetry(prefs(), id, "HTTP 500") }
        val op = OfflineQueue.list(prefs()).single()
        assertEquals(OfflineOpStatus.FAILED, op.status)
        assertEquals(5, op.attempts)
        assertNull(OfflineQueue.nextRunnable(prefs(), now.plusSeconds(100_000)))
    }

    @Test
    fun waitingNetworkIsPromotedOnce() {
        val id = OfflineQueue.enqueue(prefs(), OfflineOpType.UPLOAD, "a", "x").id
        // A network-paused op is not runnable. promoteWaitingNetwork returns how many ops it moved
        // back, so a second call finds none, and the promoted op carries a new detail text.
        OfflineQueue.markWaitingNetwork(prefs(), id, "Нет сети — пауза")
        assertNull(OfflineQueue.nextRunnable(prefs()))
        assertEquals(1, OfflineQueue.promoteWaitingNetwork(prefs()))
        assertEquals(0, OfflineQueue.promoteWaitingNetwork(prefs()))
        val op = OfflineQueue.nextRunnable(prefs())
        assertEquals(id, op?.id)
        assertEquals("Сеть доступна — продолжение", op?.detail)
    }
}
