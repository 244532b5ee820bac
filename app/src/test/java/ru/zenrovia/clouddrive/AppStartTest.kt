/*
 * Checks what CloudDriveApp's start sets up under Robolectric: the update notification channel,
 * the enqueued update check, and periodic sync only once the prefs hold an enrollment. It then
 * fires the network-return callback by hand to show that a paused upload goes back to PENDING and
 * a one-off sync is enqueued. A second onCreate, now enrolled, schedules the periodic sync.
 * Turning auto-update off and rescheduling cancels the daily check. resumeCallback is shared with
 * other tests: it clears old callbacks and resets NetworkResumeMonitor's private registered flag
 * by reflection, so the monitor registers again for this test's Application.
 */
package ru.zenrovia.clouddrive

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zenrovia.clouddrive.sync.NetworkResumeMonitor
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineOpType
import ru.zenrovia.clouddrive.sync.OfflineQueue

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<CloudDriveApp>()
    /**
     * Returns the state of each WorkInfo under the unique name; an empty list means nothing was
     * ever enqueued under that name.
     */
    private fun states(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun startSchedulesUpdatesAndNetworkReturnResumesPausedOps() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("clouddrive_updates"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("clouddrive_update_check"))
        // Not enrolled yet: no background sync.
        assertEquals(emptyList<WorkInfo.State>(), states("clouddrive_sync_periodic"))

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val callback = resumeCallback(app)

        app.securePrefs.apply {
            serverUrl = "http://127.0.0.1:9"
            deviceToken = "tok"
            deviceSecret = "sec"
        }
        val op = OfflineQueue.enqueue(app.securePrefs, OfflineOpType.UPLOAD, "a.jpg", "x")
        OfflineQueue.markWaitingNetwork(app.securePrefs, op.id, "Нет сети — пауза")
        // Calling onAvailable directly acts as the network coming back; the monitor should then
        // reset the waiting op and enqueue the one-off sync checked below.
        callback.onAvailable(cm.activeNetwork!!)

        assertEquals(OfflineOpStatus.PENDING, OfflineQueue.list(app.securePrefs).single { it.id == op.id }.status)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("clouddrive_sync_once"))

        // The next start, enrolled: the periodic sync is scheduled with its maintenance ops.
        app.onCreate()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("clouddrive_sync_periodic"))
        // The UPLOAD op is still queued, next to the NOTIFY_POLL and REFRESH_TREE entries the
        // enrolled start adds; toSet ignores how many entries of each type there are.
        assertEquals(
            setOf(OfflineOpType.UPLOAD, OfflineOpType.NOTIFY_POLL, OfflineOpType.REFRESH_TREE),
            OfflineQueue.list(app.securePrefs).map { it.type }.toSet(),
        )

        app.securePrefs.autoUpdateEnabled = false
        ru.zenrovia.clouddrive.update.UpdateChecker.scheduleDaily(app)
        // all is also true on an empty list; the earlier ENQUEUED assertion on the same unique
        // name is what makes this a check of cancellation.
        assertTrue(states("clouddrive_update_check").all { it == WorkInfo.State.CANCELLED })
    }
}

/**
 * The app's network-return callback, registered afresh: the monitor registers once per process, while
 * Robolectric makes a new Application per test.
 */
fun resumeCallback(app: Context): ConnectivityManager.NetworkCallback {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Drops callbacks left by earlier tests in this process, so single() below can only find the
    // one registered now.
    shadowOf(cm).networkCallbacks.toList().forEach { cm.unregisterNetworkCallback(it) }
    (NetworkResumeMonitor::class.java.getDeclaredField("registered")
        .apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
    // Called twice to check that registration happens once: the size assertion fails if the second
    // call adds another callback.
    repeat(2) { NetworkResumeMonitor.ensureRegistered(app) }
    assertEquals(1, shadowOf(cm).networkCallbacks.size)
    return shadowOf(cm).networkCallbacks.single()
}
