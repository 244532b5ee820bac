/*
 * Exercises MeApiClient's folder, file, trash and favourite calls against the server run by
 * StandInRule, and asserts both the parsed replies and the state left in host.store. Every request
 * is signed with the device credentials in host.prefs, read through p. Folders are made through
 * the client, while files are put straight into host.store with putFile. Failures arrive as
 * ApiException, which carries the HTTP status, the server's code and message, and for conflicts
 * the clashing record in existing.
 */
package ru.zenrovia.clouddrive.api

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.StandInRule

/** Browsing and changing the tree, trash and favourites, through MeApiClient against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrowseApiTest {
    /**
     * The rule supplies the running server, its store and enrolled preferences. p is a getter, so
     * each use reads host.prefs as it stands at that moment.
     */
    @get:Rule val host = StandInRule()
    private val p get() = host.prefs

    @Test fun badSignatureIsRefusedWithTheServersMessage() {
        // Overwriting the enrolled secret makes the client sign with a key the server does not
        // hold. The first signed call is therefore refused with 401, and the server's code and
        // Russian message reach ApiException unchanged.
        p.deviceSecret = "0".repeat(64)
        val e = assertThrows(ApiException::class.java) { MeApiClient.fetchTree(p) }
        assertEquals(401, e.status)
        assertEquals("bad_signature", e.code)
        assertEquals("Неверная подпись запроса", e.message)
    }

    @Test fun browseCreateRenameMoveDelete() {
        // Two nested folders plus one five-byte file in the outer one. The root's usedBytes counts
        // that file, so it reads 5.
        val docs = MeApiClient.createFolder(p, "Документы")
        val sub = MeApiClient.createFolder(p, "Отчёты", docs.id)
        host.store.putFile("a.txt", docs.id, "hello".toByteArray(), "text/plain")

        // A root listing holds only top-level items, so sub does not appear here.
        val root = MeApiClient.fetchTree(p)
        assertEquals(listOf("Документы"), root.folders.map { it.name })
        assertEquals(5L, root.usedBytes)
        assertEquals(host.store.quotaBytes, root.quotaBytes)
        // Listing by folder id reports that id as parentId and returns only the folder's direct
        // children: sub and a.txt.
        val inDocs = MeApiClient.fetchTree(p, docs.id)
        assertEquals(docs.id, inDocs.parentId)
        assertEquals(listOf(sub.id), inDocs.folders.map { it.id })
        val file = inDocs.files.single()
        assertEquals("a.txt" to 5L, file.name to file.sizeBytes)

        // A second folder with the same name in the same parent is refused with 409 name_conflict.
        // existing is the JSON of the folder already there, so its id can be reused.
        val taken = assertThrows(ApiException::class.java) { MeApiClient.createFolder(p, "Отчёты", docs.id) }
        assertEquals(409 to "name_conflict", taken.status to taken.code)
        assertEquals(sub.id, taken.existing!!.getInt("id"))

        assertEquals("Архив", MeApiClient.renameFolder(p, sub.id, "Архив").name)
        assertEquals("b.txt", MeApiClient.renameFile(p, file.id, "b.txt").name)
        assertEquals(sub.id, MeApiClient.moveFile(p, file.id, sub.id).folderId)
        // A null target moves the item to the root, and the returned record then has a null
        // folderId or parentId.
        assertNull(MeApiClient.moveFile(p, file.id, null).folderId)
        assertNull(MeApiClient.moveFolder(p, sub.id, null).parentId)
        val moved = MeApiClient.fetchTree(p)
        assertEquals(setOf("Документы", "Архив"), moved.folders.map { it.name }.toSet())
        assertEquals(listOf("b.txt"), moved.files.map { it.name })

        // By now docs is empty, because Архив and b.txt were moved out. Deleting it and the file
        // leaves only Архив in the root, and the deleted id answers 404.
        MeApiClient.deleteFolder(p, docs.id)
        MeApiClient.deleteFile(p, file.id)
        val after = MeApiClient.fetchTree(p)
        assertEquals(listOf("Архив"), after.folders.map { it.name })
        assertTrue(after.files.isEmpty())
        assertEquals(404, assertThrows(ApiException::class.java) { MeApiClient.fetchTree(p, docs.id) }.status)
    }

    @Test fun trashListsWithRetentionRestoresAndPurges() {
        // x.txt goes to trash inside its folder, so the trash lists one folder and only y.txt
        // among files.
        val old = MeApiClient.createFolder(p, "Старое")
        host.store.putFile("x.txt", old.id, "x".toByteArray(), "text/plain")
        val y = host.store.putFile("y.txt", null, "yy".toByteArray(), "text/plain")
        MeApiClient.deleteFolder(p, old.id)
        MeApiClient.deleteFile(p, y.id)

        val trash = MeApiClient.listTrash(p)
        // The store keeps 30 retention days, and each trashed item carries deletedAt and
        // trashPurgeAfter instants exactly that far apart.
        assertEquals(30, trash.retentionDays)
        assertEquals(listOf("Старое"), trash.folders.map { it.name })
        val ty = trash.files.single()
        assertEquals("y.txt" to 2L, ty.name to ty.sizeBytes)
        assertEquals(Duration.ofDays(30), Duration.between(Instant.parse(ty.deletedAt), Instant.parse(ty.trashPurgeAfter)))

        // Restoring the folder brings x.txt back with it, so restored is 2.
        assertEquals(2, MeApiClient.restoreTrashFolder(p, old.id).optInt("restored"))
        assertEquals(listOf("x.txt"), MeApiClient.fetchTree(p, old.id).files.map { it.name })
        // A purged file is gone for good: it is absent from the trash, and restoring it answers
        // 404.
        MeApiClient.purgeTrashFile(p, y.id)
        assertTrue(MeApiClient.listTrash(p).files.isEmpty())
        assertEquals(404, assertThrows(ApiException::class.java) { MeApiClient.restoreTrashFile(p, y.id) }.status)

        // Past the retention period the trash empties itself.
        MeApiClient.deleteFolder(p, old.id)
        // With 0 retention days every trashed item is already past its purge time. The next
        // listTrash both returns an empty trash and leaves host.store.files empty, because x.txt,
        // the last stored file, sat in the deleted folder.
        host.store.retentionDays = 0
        assertTrue(MeApiClient.listTrash(p).folders.isEmpty())
        assertTrue(host.store.files.isEmpty())
    }

    @Test fun favouritesStarListUnstar() {
        val folder = MeApiClient.createFolder(p, "Избранное")
        val file = host.store.putFile("f.txt", folder.id, "f".toByteArray(), "text/plain")
        // The item kind is passed as the string folder or file, together with the id.
        MeApiClient.starFavorite(p, "folder", folder.id)
        MeApiClient.starFavorite(p, "file", file.id)

        val favs = MeApiClient.listFavorites(p)
        assertEquals(listOf(folder.id), favs.folders.map { it.id })
        // Favourite files come with their folderId, here the starred folder.
        assertEquals(listOf(file.id to folder.id), favs.files.map { it.id to it.folderId })
        // Tree listings flag starred items with isFavorite, and unstarring clears the flag.
        assertTrue(MeApiClient.fetchTree(p).folders.single().isFavorite)

        MeApiClient.unstarFavorite(p, "file", file.id)
        assertTrue(MeApiClient.listFavorites(p).files.isEmpty())
        assertTrue(!MeApiClient.fetchTree(p, folder.id).files.single().isFavorite)
    }
}
