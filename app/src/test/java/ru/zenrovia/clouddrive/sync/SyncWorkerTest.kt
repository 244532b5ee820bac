/*
 * Runs SyncWorker end to end under Robolectric against the StandInRule server. A device enrolls
 * with a real enrollment key, uploads are queued in OfflineQueue, and SyncScheduler.kickNow
 * enqueues the unique one-off work. runQueuedSync then meets that work's constraints and waits for
 * it to finish. The tests check the server's files, the queue's statuses, posted notifications and
 * the summary string saved in SecurePrefs, with FakeMediaStore serving the image rows that the
 * camera scan reads.
 */
package ru.zenrovia.clouddrive.sync

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.zenrovia.clouddrive.CloudDriveApp
import ru.zenrovia.clouddrive.enroll.DeviceEnrollClient
import ru.zenrovia.clouddrive.StandInRule
import ru.zenrovia.clouddrive.resumeCallback

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<CloudDriveApp>()
    // The stand-in and an active Wi-Fi network; enrollment is done here by the app's client.
    @get:Rule val standIn = StandInRule(enrolled = false)
    private val server get() = standIn.server

    /**
     * Creates a key without MFA on the server and enrolls through DeviceEnrollClient using the
     * compact key@url form.
     */
    private fun enroll() {
        val (key, _) = server.store.createEnrollmentKey(mfa = false)
        DeviceEnrollClient.enroll(app.securePrefs, app, "$key@${server.url}")
    }

    /**
     * Queues an UPLOAD whose payload names a content URI that StandInRule serves with the text's
     * bytes. parent_id is set only when given, which lets a test aim at a folder id the server
     * lacks.
     */
    private fun queueUpload(name: String, text: String, parentId: Int? = null): OfflineOp {
        val payload = JSONObject().put("uri", standIn.contentUri(name, text.toByteArray()).toString())
        if (parentId != null) payload.put("parent_id", parentId)
        return OfflineQueue.enqueue(app.securePrefs, OfflineOpType.UPLOAD, name, "share", payload = payload)
    }

    /**
     * Looks up one op by id; single throws if the id is missing or appears twice.
     */
    private fun op(id: String) = OfflineQueue.list(app.securePrefs).single { it.id == id }

    /** Runs the queued one-off sync as WorkManager does once its network constraint is met. */
    private fun runQueuedSync() {
        val wm = WorkManager.getInstance(app)
        // kickNow must leave exactly one unfinished entry under the unique name; single fails if
        // there is none or there are several.
        val id = wm.getWorkInfosForUniqueWork("clouddrive_sync_once").get().single { !it.state.isFinished }.id
        // The test driver releases the work's constraints; without this call the work stays
        // enqueued.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Polls for up to 20 s in 50 ms steps, then requires SUCCEEDED, so work that fails or runs
        // past the deadline fails the test.
        val deadline = System.currentTimeMillis() + 20_000
        while (!wm.getWorkInfoById(id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(id).get()!!.state)
    }

    @Test
    fun backgroundRunUploadsQueuedFileAndPostsInbox() {
        // This notice is created before the device enrolls and must still be posted to the inbox
        // channel by the first sync.
        server.store.notify("share", "Ссылка открыта", "Кто-то скачал отчёт")
        enroll()
        queueUpload("report.txt", "квартальный отчёт")

        SyncScheduler.kickNow(app)
        runQueuedSync()
        // The summary string is compared exactly, so both its format and its counts (three
        // processed here) are part of what is tested.
        assertEquals("обработано=3 ошибок=0 пауза_сети=0", app.securePrefs.lastBackgroundSyncStatus)
        assertEquals(
            "квартальный отчёт",
            server.store.files.values.single().let { server.store.content(it).decodeToString() },
        )
        // Every op in the queue must end DONE; the set comparison also fails if any other status
        // remains.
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
        // The notify cursor reaches 2 after the two notices, and every notification on the server
        // is marked read.
        assertEquals(2L, app.securePrefs.lastNotifySinceId)
        assertTrue(server.store.notifications.all { it.readAt != null })
    }

    @Test
    fun failedUploadIsRetriedAndNameConflictFailsWithNotice() {
        enroll()
        // A file with this name already sits at the top level, so the upload of plan.txt below
        // collides with it.
        server.store.putFile("plan.txt", null, "старый план".toByteArray(), "text/plain")
        // No folder with id 999 exists on the server, so this upload fails with a non-conflict
        // error.
        val missing = queueUpload("notes.txt", "заметки", parentId = 999)
        val clash = queueUpload("plan.txt", "новый план")

        SyncScheduler.kickNow(app)
        runQueuedSync()

        // Both ops are processed and both count as errors; neither pauses for the network.
        assertEquals("обработано=2 ошибок=2 пауза_сети=0", app.securePrefs.lastBackgroundSyncStatus)
        // Another error is retried later with a back-off; a name conflict is final and told in a notice.
        op(missing.id).let {
            // The missing-folder upload stays PENDING with one attempt, the server's detail text
            // and a next_run_at in the future.
            assertEquals(Triple(OfflineOpStatus.PENDING, 1, "Папка не найдена"), Triple(it.status, it.attempts, it.detail))
            assertTrue(Instant.parse(it.nextRunAt).isAfter(Instant.now()))
        }
        assertEquals(OfflineOpStatus.FAILED, op(clash.id).status)
        // Exactly one notification is posted on the transfer channel, titled with the file name.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == SyncNotifier.CHANNEL_TRANSFER }
        assertEquals(
            "plan.txt" to "Конфликт имени — откройте «Файлы» → Проблемы",
            shadowOf(notice).contentTitle to shadowOf(notice).contentText,
        )
        // The server still holds only the old file with its old content; the clash did not
        // overwrite it.
        assertEquals(listOf("старый план"), server.store.files.values.map { server.store.content(it).decodeToString() })
    }

    @Test
    fun uploadWaitsForWifiAndResumesWhenNetworkReturns() {
        enroll()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the capabilities of the active network. INTERNET is always added, and
        // NOT_METERED only when requested.
        fun network(transport: Int, unmetered: Boolean) = shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addTransportType(transport)
                if (unmetered) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            },
        )
        // Wi-Fi-only mode on a metered cellular network must make the worker pause the upload
        // instead of sending it.
        app.securePrefs.autoSyncWifiOnly = true
        network(NetworkCapabilities.TRANSPORT_CELLULAR, unmetered = false)
        val up = queueUpload("photo.txt", "снимок")

        SyncScheduler.kickNow(app)
        runQueuedSync()
        // The op is parked as WAITING_NETWORK with a detail text, and nothing reaches the server.
        assertEquals(
            OfflineOpStatus.WAITING_NETWORK to "Лимитное подключение — выгрузка приостановлена",
            op(up.id).let { it.status to it.detail },
        )
        assertTrue(server.store.files.isEmpty())

        // After the switch to unmetered Wi-Fi, the callback from resumeCallback is fired by hand.
        // It must enqueue a new sync, because runQueuedSync needs one unfinished work entry to
        // run.
        network(NetworkCapabilities.TRANSPORT_WIFI, unmetered = true)
        resumeCallback(app).onAvailable(cm.activeNetwork!!)
        runQueuedSync()
        assertEquals(OfflineOpStatus.DONE, op(up.id).status)
        assertEquals("снимок", server.store.content(server.store.files.values.single()).decodeToString())
    }

    @Test
    fun cameraAutoSyncUploadsEachNewImageOnce() {
        enroll()
        // Registers FakeMediaStore under the media authority, so MediaStore URIs resolve to it.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val images = MediaStore.Files.getContentUri("external")
        // Writes a small file in the cache dir and inserts an image row that points at it, with
        // its size and DATE_ADDED. Queries return rows ordered by DATE_ADDED.
        fun shoot(name: String, addedAt: Long) {
            val file = File(app.cacheDir, name).apply { writeText("кадр $name") }
            app.contentResolver.insert(images, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.DATE_ADDED, addedAt)
                put(MediaStore.MediaColumns.SIZE, file.length())
                put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                put(MediaStore.MediaColumns.DATA, file.path)
            })
        }
        // More than a scan's 15: the rest go in the next scan.
        for (i in 1..16) shoot("IMG_$i.jpg", 1_700_000_000L + i * 100)
        app.securePrefs.cameraAutoSyncEnabled = true

        // Three runs cover the 16 images at 15 per scan; the extra run must not upload any of them
        // twice.
        repeat(3) { SyncScheduler.kickNow(app); runQueuedSync() }
        // A later image with a newer DATE_ADDED must be picked up by the next scan.
        shoot("IMG_17.jpg", 1_700_009_000)
        SyncScheduler.kickNow(app)
        runQueuedSync()

        // Each of the 17 names must appear with its own bytes. associate would hide a duplicate
        // name, so the next check counts UPLOAD ops instead.
        assertEquals(
            (1..17).associate { "IMG_$it.jpg" to "кадр IMG_$it.jpg" },
            server.store.files.values.associate { it.name to server.store.content(it).decodeToString() },
        )
        val uploads = OfflineQueue.list(app.securePrefs).filter { it.type == OfflineOpType.UPLOAD }
        // Exactly 17 UPLOAD ops, all DONE: one per image.
        assertEquals(List(17) { OfflineOpStatus.DONE }, uploads.map { it.status })
    }
}

/** MediaStore's part for the camera scan: rows inserted through the ContentResolver, their bytes in files. */
class FakeMediaStore : ContentProvider() {
    /**
     * Rows are kept in insert order. A row's _ID is its 1-based position, which openFile turns
     * back into a list index.
     */
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    /**
     * The new row gets _ID = size + 1 before it is added, so the first insert returns an id of 1.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values).apply { put(BaseColumns._ID, rows.size + 1L) }
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    /**
     * Returns the single row whose _ID matches a numeric last path segment, or else every row;
     * selection and args are ignored. Rows are sorted by DATE_ADDED ascending and reversed when
     * the sort clause ends in DESC. Only the projected columns are copied, and with no projection
     * the columns are _ID, DISPLAY_NAME and SIZE.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val cols = projection ?: arrayOf(BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        return MatrixCursor(cols).apply {
            rows.filter { id == null || it.getAsLong(BaseColumns._ID) == id }
                .sortedBy { it.getAsLong(MediaStore.MediaColumns.DATE_ADDED) }
                .let { if (sort?.endsWith("DESC") == true) it.reversed() else it }
                .forEach { row -> addRow(cols.map { row.get(it) }) }
        }
    }

    /**
     * Opens the file named in the row's DATA column read-only, using the id minus 1 as the list
     * index; a non-numeric or unknown id throws.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(rows[uri.lastPathSegment!!.toInt() - 1].getAsString(MediaStore.MediaColumns.DATA)),
        ParcelFileDescriptor.MODE_READ_ONLY,
    )

    /**
     * Every URI reports image/jpeg, and update and delete change nothing and report zero rows.
     */
    override fun getType(uri: Uri) = "image/jpeg"
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
