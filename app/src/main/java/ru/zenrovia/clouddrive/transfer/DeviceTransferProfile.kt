/*
 * Picks transfer limits in three tiers from the app's per-process memory class and, through apply,
 * passes the chosen set to TransferGovernor before returning it.
 */
package ru.zenrovia.clouddrive.transfer

import android.app.ActivityManager
import android.content.Context

/**
 * Автоопределение лимитов параллелизма/буферов по классу устройства
 * (слабые телефоны — умеренно, флагманы — агрессивно). Применяется к [TransferGovernor].
 */
object DeviceTransferProfile {

    data class Limits(
        val maxConcurrency: Int,
        val globalBudget: Int,
        val rangeChunk: Int,
        val presentBatch: Int,
        val ioChunk: Int,
        val putParallel: Int
    )

    fun detect(context: Context): Limits {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        /**
         * If the activity service is unavailable, 64 MB is assumed, which lands in the lowest
         * tier.
         */
        val memClassMb = am?.memoryClass ?: 64
        /**
         * A device flagged as low-RAM takes the smallest tier even when its memory class is
         * larger.
         */
        val lowRam = am?.isLowRamDevice == true || memClassMb <= 64
        return when {
            lowRam || memClassMb <= 64 -> Limits(
                maxConcurrency = 3, globalBudget = 4, rangeChunk = 256 * 1024,
                presentBatch = 256, ioChunk = 32 * 1024, putParallel = 2
            )
            // For example, a memory class of 128 gives concurrency 6 and 384 KiB range chunks,
            // while 192 falls to the top tier.
            memClassMb <= 128 -> Limits(
                maxConcurrency = 6, globalBudget = 8, rangeChunk = 384 * 1024,
                presentBatch = 384, ioChunk = 48 * 1024, putParallel = 3
            )
            else -> Limits(
                maxConcurrency = 12, globalBudget = 16, rangeChunk = 512 * 1024,
                presentBatch = 512, ioChunk = 64 * 1024, putParallel = 12.coerceAtMost(8)
            )
        }
    }

    fun apply(context: Context): Limits {
        val limits = detect(context)
        TransferGovernor.applyLimits(limits)
        return limits
    }
}
