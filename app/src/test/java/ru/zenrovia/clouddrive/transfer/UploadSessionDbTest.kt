/*
 * Checks that UploadSessionDb keeps a multi-item upload session across a reopen of its helper. The
 * saved state covers item statuses, folder ids, per-item upload ids, the pause reason and the
 * current index. getActiveOrPaused offers only an active or paused session, so a finished one is
 * not offered again, while get still returns it.
 */
package ru.zenrovia.clouddrive.transfer

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadSessionDbTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** Closes the process-wide helper and opens a new one on the same file, as after a restart. */
    private fun reopen(): UploadSessionDb {
        // Reaches the private instance field by reflection. Closing it and setting it to null
        // makes get build a new helper over the same file.
        val f = UploadSessionDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (f.get(null) as UploadSessionDb?)?.close()
        f.set(null, null)
        return UploadSessionDb.get(ctx)
    }

    @Test
    fun pausedSessionSurvivesReopenAndFinishedOneIsNotOffered() {
        val items = listOf(
            UploadSessionDb.Item("content://a", "a.jpg", 5, 10, "pending"),
            UploadSessionDb.Item("content://b", "b.jpg", null, 20, "pending"),
        )
        reopen().apply {
            // Item 0 is done and item 1 has a server upload id, and the session pauses at index 1
            // with the reason paused_wifi.
            createSession("s1", "Фото", items)
            markItemStatus("s1", 0, "done")
            setItemUploadId("s1", 1, "up-42")
            pause("s1", "paused_wifi", 1)
        }
        val db = reopen()
        val s = db.getActiveOrPaused()!!
        assertEquals("s1", s.id)
        assertEquals("paused", s.status)
        assertEquals("paused_wifi", s.pauseReason)
        assertEquals(1, s.currentIndex)
        assertEquals(2, s.totalItems)
        assertEquals(listOf("done", "pending"), db.parseItems(s.itemsJson).map { it.status })
        assertEquals(listOf(5, null), db.parseItems(s.itemsJson).map { it.folderId })
        assertEquals("up-42", db.getItemUploadId("s1", 1))
        assertNull(db.getItemUploadId("s1", 0))

        // resume sets the session back to active. After finish, it is hidden from
        // getActiveOrPaused even across a reopen, yet get still returns it with its final status.
        db.resume("s1")
        assertEquals("active", db.get("s1")?.status)
        db.finish("s1", "done_with_errors")
        assertNull(reopen().getActiveOrPaused())
        assertEquals("done_with_errors", UploadSessionDb.get(ctx).get("s1")?.status)
    }
}
