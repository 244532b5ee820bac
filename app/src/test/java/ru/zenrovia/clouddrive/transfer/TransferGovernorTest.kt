/*
 * Checks TransferGovernor, which keeps a moving average of throughput and adjusts concurrency from
 * it, backing off on errors. It also clamps its sizes to device limits and hands out slots for its
 * pool. reset rewrites its private fields by reflection and reapplies one set of limits, so every
 * test starts from the same values.
 */
package ru.zenrovia.clouddrive.transfer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class TransferGovernorTest {
    // The governor is process-wide; each test starts it from its initial state.
    @Before
    fun reset() {
        // Field names must match the governor's private fields exactly; if one is renamed there,
        // getDeclaredField throws here.
        fun set(name: String, value: Any) =
            TransferGovernor::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        set("concurrency", TransferGovernor.START_CONCURRENCY)
        set("targetUtil", TransferGovernor.TARGET_UTIL_MIN)
        set("ewmaBps", 0.0)
        set("backoffUntil", 0L)
        set("headroomStreak", 0)
        set("pressureStreak", 0)
        TransferGovernor.applyLimits(DeviceTransferProfile.Limits(12, 16, 512 * 1024, 512, 65536, 8))
    }

    @Test
    fun ewmaAndTwoSampleHysteresisRaiseConcurrency() {
        // The first sample seeds the average at 1000, and the second gives 0.7 × 1000 + 0.3 × 2000
        // = 1300. Concurrency reads 2 and then 3, and a zero-byte sample leaves the average
        // unchanged.
        TransferGovernor.recordTransfer(1000, 1.0)
        assertEquals(1000.0, TransferGovernor.ewmaBps, 0.01)
        assertEquals(2, TransferGovernor.getConcurrency())
        TransferGovernor.recordTransfer(2000, 1.0)
        assertEquals(1300.0, TransferGovernor.ewmaBps, 0.01)
        assertEquals(3, TransferGovernor.getConcurrency())
        TransferGovernor.recordTransfer(0, 1.0)
        assertEquals(1300.0, TransferGovernor.ewmaBps, 0.01)
    }

    @Test
    fun errorOr429BacksOffAndLimitsCapConcurrency() {
        repeat(2) { TransferGovernor.recordTransfer(1000, 1.0) }
        assertEquals(3, TransferGovernor.getConcurrency())
        // −1 for the error, and one more while the 30 s backoff lasts.
        TransferGovernor.recordTransfer(1000, 1.0, status = 429)
        assertEquals(1, TransferGovernor.getConcurrency())
        // A failed transfer during the back-off keeps concurrency at its floor of 1.
        TransferGovernor.recordTransfer(1000, 1.0, ok = false)
        assertEquals(1, TransferGovernor.getConcurrency())

        // These limits cap concurrency at 3, while the range chunk, batch and I/O sizes end up at
        // 65536, 64 and 65536 whatever values were passed.
        TransferGovernor.applyLimits(DeviceTransferProfile.Limits(3, 4, 1024, 10, 1_000_000, 2))
        assertEquals(3, TransferGovernor.maxConcurrencyCap)
        assertEquals(65536, TransferGovernor.rangeChunkBytes)
        assertEquals(64, TransferGovernor.presentBatchSize)
        assertEquals(65536, TransferGovernor.ioChunkBytes)
    }

    @Test
    fun poolRethrowsWithoutRunningTheRestAndFreesSlots() {
        val seen = java.util.concurrent.ConcurrentLinkedQueue<Int>()
        assertThrows(IllegalStateException::class.java) {
            // Item 1 throws. mapPool must rethrow without running all 20 items, and afterwards all
            // 16 slots can be taken again, so none were left held.
            TransferGovernor.mapPool((1..20).toList()) { seen += it; if (it == 1) error("boom") else Thread.sleep(200) }
        }
        assertEquals(true, seen.size < 20)
        repeat(16) { assertEquals(true, TransferGovernor.acquireSlot()) }
        assertEquals(false, TransferGovernor.acquireSlot())
        repeat(16) { TransferGovernor.releaseSlot() }
    }
}
