/*
 * Drives MeApiClient.uploadUri with content Uris from host.contentUri and checks what reaches
 * host.store: the stored bytes, the number of chunk requests and the bytes received. The tests
 * cover splitting into chunks, reusing content found by its hash, settling name conflicts by
 * replace or rename, and resuming a session kept in UploadSessionDb. The upload helper unwraps the
 * new file's id from the data.file object of the result.
 */
package ru.zenrovia.clouddrive.api

import java.util.Random
import org.json.JSONObject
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
import ru.zenrovia.clouddrive.transfer.UploadSessionDb

/** MeApiClient.uploadUri of content Uris (the app's FileProvider) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UploadApiTest {
    @get:Rule val host = StandInRule()
    private val p get() = host.prefs
    private val store get() = host.store

    /**
     * A fixed seed gives the same content on each run.
     */
    private fun bytes(n: Int, seed: Long) = ByteArray(n).also { Random(seed).nextBytes(it) }
    private fun fileId(result: JSONObject) = result.getJSONObject("data").getJSONObject("file").getInt("id")
    /**
     * The upload helper forwards policy and replaceId as conflictPolicy and replaceFileId. onStats
     * receives the stats JSON the client reports.
     */
    private fun upload(name: String, content: ByteArray, policy: String? = null, replaceId: Int? = null, onStats: ((JSONObject) -> Unit)? = null) =
        fileId(MeApiClient.uploadUri(host.context, p, host.contentUri(name, content), null,
            onStats = onStats, conflictPolicy = policy, replaceFileId = replaceId))

    @Test fun newFilesInOneAndSeveralChunksThenSameContentFoundByHash() {
        // With 64 KiB chunks, 200,000 bytes need 4 chunks: 3 × 65,536 = 196,608 bytes, and the
        // last chunk holds the remaining 3,392. chunkRequests therefore goes from 1 to 5.
        store.maxChunkBytes = 64 * 1024
        val small = "привет".toByteArray()
        val smallId = upload("small.txt", small)
        assertArrayEquals(small, store.content(store.files[smallId]!!))
        assertEquals(1, store.chunkRequests)

        val big = bytes(200_000, 1)
        val bigId = upload("big.bin", big)
        assertArrayEquals(big, store.content(store.files[bigId]!!))
        assertEquals(1 + 4, store.chunkRequests)

        // The same content again: found by its hash, no byte is sent twice.
        var stats = JSONObject()
        // The same bytes under the same name give back bigId, with linked true in the stats.
        // copy.bin gets its own record over the same content.
        assertEquals(bigId, upload("big.bin", big) { stats = it })
        assertTrue(stats.getBoolean("linked"))
        val copyId = upload("copy.bin", big)
        assertEquals(listOf("big.bin", "copy.bin", "small.txt"), MeApiClient.fetchTree(p).files.map { it.name }.sorted())
        assertArrayEquals(big, store.content(store.files[copyId]!!))
        // Neither repeat sent a chunk: the count stays at 5, and the bytes received are exactly
        // small plus big once.
        assertEquals(5, store.chunkRequests)
        assertEquals(big.size.toLong(), store.chunkBytesReceived - small.size)
    }

    @Test fun nameConflictResolvedByReplaceAndByRename() {
        val firstId = upload("doc.txt", "один".toByteArray())
        // The second upload under an existing name is refused with 409, and existing carries the
        // id of the first file.
        val conflict = assertThrows(ApiException::class.java) { upload("doc.txt", "два".toByteArray()) }
        assertEquals(409 to "name_conflict", conflict.status to conflict.code)
        assertEquals(firstId, conflict.existing!!.getInt("id"))

        // Replace with replaceFileId keeps firstId and swaps in the new content. The old content
        // stays as a version, so there are 2 versions.
        assertEquals(firstId, upload("doc.txt", "два".toByteArray(), "replace", conflict.existing!!.getInt("id")))
        assertEquals("два", String(store.content(store.files[firstId]!!)))
        assertEquals(2, MeApiClient.listVersions(p, firstId).size)

        // Rename stores the upload as doc (1).txt and leaves the original file's content as it
        // was.
        val renamedId = upload("doc.txt", "три".toByteArray(), "rename")
        assertEquals("doc (1).txt", store.files[renamedId]!!.name)
        assertEquals("два", String(store.content(store.files[firstId]!!)))
    }

    @Test fun resumedSessionSendsOnlyTheMissingChunks() {
        store.maxChunkBytes = 64 * 1024
        val big = bytes(200_000, 2)
        val uri = host.contentUri("resume.bin", big)
        // An upload broken off after chunks 0 and 2, its session saved as the upload queue keeps it.
        val session = MeApiClient.chunkedInit(p, "resume.bin", big.size.toLong(), "application/octet-stream", null, 1 shl 20)
        val uploadId = session.getString("upload_id")
        // Chunks 0 and 2 are sent by hand, each 65,536 bytes at offset i × 65,536. Chunks 1 and 3
        // are left missing.
        for (i in listOf(0, 2)) MeApiClient.chunkedPutChunk(p, uploadId, i, big.copyOfRange(i * 65536, (i + 1) * 65536))
        val db = UploadSessionDb.get(host.context)
        db.createSession("s1", "resume", listOf(UploadSessionDb.Item(uri.toString(), "resume.bin", null, big.size.toLong(), "pending")))
        // Item 0 of session s1 gets the server's upload_id. uploadUri is given this session and
        // item, and the count below shows it resumed that upload instead of starting over.
        db.setItemUploadId("s1", 0, uploadId)

        val id = fileId(MeApiClient.uploadUri(host.context, p, uri, null, sessionDb = db, sessionId = "s1", itemIndex = 0))
        // The two chunks sent by hand plus the missing chunks 1 and 3, sent by uploadUri.
        assertEquals(2 + 2, store.chunkRequests)
        assertArrayEquals(big, store.content(store.files[id]!!))
    }
}
