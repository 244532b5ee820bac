/*
 * Covers reading and editing the profile, uploading and fetching the avatar, the per-type storage
 * breakdown and notifications, all through MeApiClient against the server run by StandInRule. The
 * store starts with an owner account, and the enrolled device reads its profile. Images are blank
 * PNGs drawn in memory with ImageIO.
 */
package ru.zenrovia.clouddrive.api

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.StandInRule

/** Profile, avatar, storage breakdown and notifications through MeApiClient against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileApiTest {
    @get:Rule val host = StandInRule()
    private val p get() = host.prefs

    @Test fun profileDisplayNameAvatarAndStorageBreakdown() {
        val profile = MeApiClient.fetchProfile(p)
        assertEquals("owner@clouddrive.test", profile.email)
        assertFalse(profile.hasAvatar)
        // The display name comes back trimmed and is stored that way. A name that is only spaces
        // is refused with 422.
        assertEquals("Новое имя", MeApiClient.updateProfile(p, "  Новое имя ").displayName)
        assertEquals("Новое имя", MeApiClient.fetchProfile(p).displayName)
        assertEquals(422, assertThrows(ApiException::class.java) { MeApiClient.updateProfile(p, " ") }.status)

        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        assertTrue(MeApiClient.uploadAvatar(p, png, "image/png").hasAvatar)
        assertArrayEquals(png, MeApiClient.fetchAvatarBytes(p))
        // Bytes that are not an image are refused with 415, even when declared as image/png.
        assertEquals(415, assertThrows(ApiException::class.java) { MeApiClient.uploadAvatar(p, "не картинка".toByteArray(), "image/png") }.status)

        // Two files with the same picture are stored once.
        host.store.putFile("a.png", null, png, "image/png")
        host.store.putFile("b.png", null, png, "image/png")
        host.store.putFile("c.txt", null, "текст".toByteArray(), "text/plain")
        val breakdown = MeApiClient.fetchUserStorageBreakdown(p)
        val images = breakdown.byType.single { it.type == "image" }
        assertEquals(listOf(2L, 2L * png.size, png.size.toLong(), png.size.toLong()),
            listOf(images.fileCount, images.logicalBytes, images.physicalBytes, images.savedBytes))
        // The total logical bytes add the UTF-8 length of the text file to both PNG copies.
        assertEquals(2L * png.size + "текст".toByteArray().size, breakdown.logicalBytes)
        assertEquals(host.store.quotaBytes, breakdown.quotaBytes)
    }

    @Test fun notificationsSinceIdAndMarkRead() {
        // Three notifications are created in order. fetchNotifications lists them newest first,
        // hence ids.reversed().
        val ids = (1..3).map { host.store.notify("info", "Событие $it", "Текст $it").id }
        assertEquals(ids.reversed(), MeApiClient.fetchNotifications(p).map { it.id })
        // sinceId returns only those created after ids[0]. They are compared as a set, so their
        // order is not checked.
        val newer = MeApiClient.fetchNotifications(p, sinceId = ids[0])
        assertEquals(ids.drop(1).toSet(), newer.map { it.id }.toSet())
        assertTrue(newer.all { it.readAt == null })

        // Only the two newer notifications are marked, so the first keeps a null readAt.
        MeApiClient.markNotificationsRead(p, newer.map { it.id })
        val all = MeApiClient.fetchNotifications(p).associateBy { it.id }
        assertNull(all.getValue(ids[0]).readAt)
        assertNotNull(all.getValue(ids[2]).readAt)
    }
}
