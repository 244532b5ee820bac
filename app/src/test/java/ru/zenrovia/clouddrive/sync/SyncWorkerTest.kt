package ru.zenrovia.clouddrive.sync

import android.app.NotificationManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zenrovia.clouddrive.CloudDriveApp
import ru.zenrovia.clouddrive.enroll.DeviceEnrollClient
import ru.zenrovia.clouddrive.StandInRule

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<CloudDriveApp>()
    // The stand-in and an active Wi-Fi network; enrollment is done here by the app's client.
    @get:Rule val standIn = StandInRule(enrolled = false)
    private val server get() = standIn.server

    @Test
    fun backgroundRunUploadsQueuedFileAndPostsInbox() {
        server.store.notify("share", "Ссылка открыта", "Кто-то скачал отчёт")
        val (key, _) = server.store.createEnrollmentKey(mfa = false)
        DeviceEnrollClient.enroll(app.securePrefs, app, "$key@${server.url}")
        val file = File(app.filesDir, "report.txt").apply { writeText("квартальный отчёт") }
        OfflineQueue.enqueue(
            app.securePrefs, OfflineOpType.UPLOAD, "report.txt", "share",
            payload = JSONObject().put("uri", Uri.fromFile(file).toString()),
        )

        SyncScheduler.kickNow(app)
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosForUniqueWork("clouddrive_sync_once").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val deadline = System.currentTimeMillis() + 20_000
        while (!wm.getWorkInfoById(id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) Thread.sleep(50)

        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(id).get()!!.state)
        assertEquals("обработано=3 ошибок=0 пауза_сети=0", app.securePrefs.lastBackgroundSyncStatus)
        assertEquals(
            "квартальный отчёт",
            server.store.files.values.single().let { server.store.content(it).decodeToString() },
        )
        assertEquals(
            setOf(OfflineOpStatus.DONE),
            OfflineQueue.list(app.securePrefs).map { it.status }.toSet(),
        )
        // The stand-in adds its own "new device" notice on enrollment.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(
            setOf("Ссылка открыта", "Новое устройство"),
            posted.filter { it.channelId == SyncNotifier.CHANNEL_INBOX }.map { shadowOf(it).contentTitle }.toSet(),
        )
        assertEquals(2L, app.securePrefs.lastNotifySinceId)
        assertTrue(server.store.notifications.all { it.readAt != null })
    }
}
