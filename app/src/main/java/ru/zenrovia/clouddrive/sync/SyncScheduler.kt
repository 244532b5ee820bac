/*
 * Keeps WorkManager in line with the stored settings: a 20-minute periodic job and an on-demand
 * one-time job both run SyncWorker, each only when background sync is enabled and the device is
 * enrolled, and only on a connected network. Registering the periodic job also seeds the offline
 * queue with maintenance operations, adding each type only when no pending entry of that type
 * exists.
 */
package ru.zenrovia.clouddrive.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.loadSyncFolders

/** Регистрирует/отменяет периодическую фоновую синхронизацию в WorkManager. */
object SyncScheduler {

    /**
     * Fixed unique work names let WorkManager find the existing job instead of stacking
     * duplicates.
     */
    private const val PERIODIC_NAME = "clouddrive_sync_periodic"
    private const val ONCE_NAME = "clouddrive_sync_once"

    /** Приводит WorkManager в соответствие с текущим флагом настройки и регистрацией устройства. */
    fun ensureScheduled(context: Context) {
        val prefs = SecurePrefs.create(context)
        SyncNotifier.ensureChannels(context)
        val wm = WorkManager.getInstance(context)
        if (prefs.backgroundSyncEnabled && prefs.isEnrolled) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequestBuilder<SyncWorker>(20, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already scheduled periodic job untouched, so repeated calls do not
            // restart its period.
            wm.enqueueUniquePeriodicWork(PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            ensureMaintenanceOps(prefs)
        } else {
            // Only the periodic job is cancelled here; a one-time run already queued under
            // ONCE_NAME is left alone.
            wm.cancelUniqueWork(PERIODIC_NAME)
        }
    }

    /** Разовый немедленный запуск синхронизации. */
    fun kickNow(context: Context) {
        val prefs = SecurePrefs.create(context)
        if (!prefs.backgroundSyncEnabled || !prefs.isEnrolled) return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints)
            .build()
        // REPLACE cancels any still-pending one-time run and enqueues this one, so rapid repeated
        // kicks leave one run queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONCE_NAME, ExistingWorkPolicy.REPLACE, request,
        )
    }

    /** Ставит в очередь регулярные фоновые проверки данных. */
    fun ensureMaintenanceOps(prefs: SecurePrefs) {
        val queue = OfflineQueue.list(prefs)
        // Entries of that type in any other status do not count, so a fresh operation is enqueued.
        fun hasPending(type: OfflineOpType) =
            queue.any { it.type == type && it.status == OfflineOpStatus.PENDING }
        if (!hasPending(OfflineOpType.NOTIFY_POLL)) {
            OfflineQueue.enqueue(prefs, OfflineOpType.NOTIFY_POLL, "Проверка уведомлений", "poll inbox", priority = 30)
        }
        if (!hasPending(OfflineOpType.REFRESH_TREE)) {
            OfflineQueue.enqueue(prefs, OfflineOpType.REFRESH_TREE, "Обновление дерева", "quota/tree refresh", priority = 30)
        }
        // Auto-scan is queued only when camera auto sync is on or at least one sync folder is
        // saved.
        if (prefs.cameraAutoSyncEnabled || loadSyncFolders(prefs).isNotEmpty()) {
            if (!hasPending(OfflineOpType.AUTO_SCAN)) {
                OfflineQueue.enqueue(prefs, OfflineOpType.AUTO_SCAN, "Автоскан папок", "camera/custom folders", priority = 30)
            }
        }
    }
}
