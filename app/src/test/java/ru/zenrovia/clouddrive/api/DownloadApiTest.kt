/*
 * Checks MeApiClient's download paths against the server run by StandInRule: ranged and whole-file
 * downloads, zipped folders, playback through a signed path, and text, image and thumbnail
 * previews. Each download is written to a file that dest names under the cache directory, then
 * read back and compared byte for byte. host.store's request log and its rangeSupport switch show
 * which kind of answer the server gave.
 */
package ru.zenrovia.clouddrive.api

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.StandInRule

/** Downloads, folder archives, playback, previews and thumbnails through MeApiClient against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DownloadApiTest {
    @get:Rule val host = StandInRule()
    private val p get() = host.prefs
    private val store get() = host.store
    /**
     * This only builds the path cacheDir/dl/name and creates nothing on disk.
     */
    private fun dest(name: String) = File(host.context.cacheDir, "dl/$name")

    @Test fun fileDownloadsInRangedPartsAndWhole() {
        // A fixed seed gives the same 1,500,000 bytes on each run. At this size the client asks
        // for at least three ranges, each logged as a 206 on the content path.
        val content = ByteArray(1_500_000).also { Random(3).nextBytes(it) }
        val file = store.putFile("big.bin", null, content, "application/octet-stream")

        assertArrayEquals(content, MeApiClient.downloadFile(p, file.id, dest("ranged.bin")).readBytes())
        assertTrue(store.log.count { it.endsWith("/content 206") } >= 3)

        // A server that answers Range with the whole content: the client falls back to one stream.
        store.rangeSupport = false
        store.log.clear()
        assertArrayEquals(content, MeApiClient.downloadFile(p, file.id, dest("whole.bin")).readBytes())
        assertTrue(store.log.none { it.endsWith(" 206") })

        // An unknown id ends in a 404 ApiException rather than in a file.
        assertEquals(404, assertThrows(ApiException::class.java) { MeApiClient.downloadFile(p, 999, dest("none.bin")) }.status)
    }

    @Test fun folderArchiveAndSignedPlaybackPath() {
        val photos = MeApiClient.createFolder(p, "Фото")
        val trip = MeApiClient.createFolder(p, "Поездка", photos.id)
        store.putFile("a.txt", photos.id, "A".toByteArray(), "text/plain")
        store.putFile("b.txt", trip.id, "BB".toByteArray(), "text/plain")
        // Entries are named under the folder's own name, with subfolders as path segments, so
        // b.txt in Поездка becomes Фото/Поездка/b.txt. Directory entries are filtered out before
        // comparing.
        val zip = MeApiClient.downloadFolderArchive(p, photos.id, dest("photos.zip"))
        val entries = ZipFile(zip).use { z -> z.entries().toList().filter { !it.isDirectory }.associate { it.name to String(z.getInputStream(it).readBytes()) } }
        assertEquals(mapOf("Фото/a.txt" to "A", "Фото/Поездка/b.txt" to "BB"), entries)

        val clip = ByteArray(70_000).also { Random(4).nextBytes(it) }
        val video = store.putFile("clip.mp4", null, clip, "video/mp4")
        // An mp4 plays in original mode and is ready at once. Its inlineUrl is a signed path that
        // downloadSignedPathToFile fetches unchanged.
        val playback = MeApiClient.getPlayback(p, video.id)
        assertEquals("original" to "ready", playback.mode to playback.status)
        val played = MeApiClient.downloadSignedPathToFile(p, playback.inlineUrl!!, dest("clip.mp4"), 60_000)
        assertArrayEquals(clip, played.readBytes())
        // This relies on the first entry of store.files being one of the text files, which
        // playback refuses with 415.
        assertEquals(415, assertThrows(ApiException::class.java) { MeApiClient.getPlayback(p, store.files.values.first().id) }.status)
    }

    @Test fun textAndImagePreviewsAndThumbnail() {
        val note = store.putFile("note.txt", null, "Привет, мир".toByteArray(), "text/plain")
        val text = MeApiClient.fetchPreviewText(p, note.id)
        // Text previews come back decoded, together with their mime type and charset.
        assertEquals(listOf("Привет, мир", "text/plain", "UTF-8"), listOf(text.content, text.mimeType, text.charset))

        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val image = store.putFile("pic.png", null, png, "image/png")
        // The image preview is the original bytes, unchanged.
        assertArrayEquals(png, MeApiClient.fetchPreviewBytes(p, image.id))
        val thumb = ImageIO.read(MeApiClient.fetchThumbBytes(p, image.id).inputStream())
        // The thumbnail keeps the aspect ratio, with 256 on the longer side: 400x200 scales to
        // 256x128.
        assertEquals(256 to 128, thumb.width to thumb.height)
        // A text file has no thumbnail and is refused with 415.
        assertEquals(415, assertThrows(ApiException::class.java) { MeApiClient.fetchThumbBytes(p, note.id) }.status)
    }
}
