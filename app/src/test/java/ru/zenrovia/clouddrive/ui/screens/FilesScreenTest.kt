/*
 * Robolectric Compose tests that drive FilesScreen against a StandInServer started for each test.
 * Each test seeds the server's store directly, acts only through the UI, then checks both the
 * screen text and the store's records. StandInScreenTest starts and enrols the server in @Before,
 * so by the time a test calls setContent the prefs already carry the server URL, device token and
 * secret. Pickers are never shown: the helpers take the intent the activity started from its
 * Robolectric shadow and answer it with a Uri. That Uri is either a single content Uri or a
 * document tree that TreeProvider serves from a directory under filesDir.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zenrovia.clouddrive.JvmHttpPatch
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.stubs.StandInServer
import ru.zenrovia.clouddrive.stubs.StandInStore

/** Enrolled prefs against an in-process stand-in, and the waits the screen tests share. */
abstract class StandInScreenTest {
    // Effects resume on the main thread as on a device (the rule's default dispatcher resumes on the IO thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    lateinit var server: StandInServer
    /**
     * A getter rather than a stored value, so it always reads the current test's server and never
     * one already stopped.
     */
    val store: StandInStore get() = server.store
    lateinit var prefs: SecurePrefs

    @Before
    fun startServer() {
        JvmHttpPatch.allow()
        // FileProvider keeps the roots of the first test's data dir in a static cache; each test has its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = StandInServer.start(0)
        prefs = SecurePrefs.create(compose.activity)
        // The store registers a device under the prefs' installId, and its token and secret go
        // into prefs next to the URL, so the screen talks to this server as an enrolled device.
        val device = store.addDevice(prefs.installId)
        prefs.serverUrl = server.url
        prefs.deviceToken = device.token
        prefs.deviceSecret = device.secret
    }

    @After
    fun stopServer() = server.stop()

    /**
     * On timeout it prints the semantics tree of every root before rethrowing, so the failure log
     * shows what was actually on screen and not only which text was missing.
     */
    fun waitText(text: String, substring: Boolean = false) = try {
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot()).printToString(100))
        throw e
    }

    /**
     * Passes at once if the text is already absent, so it cannot tell whether the text was ever
     * shown; callers first wait for the text with waitText where that matters.
     */
    fun waitGone(text: String, substring: Boolean = false) = waitFor {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
    }

    /** Picks "Сетка" in the view options. */
    fun chooseGrid() {
        compose.onNodeWithContentDescription("Вид").performClick()
        // Takes the second selectable node inside the dialog as the grid option, so this depends
        // on the order in which the dialog lists its view options.
        compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[1].performClick()
        click("Готово")
    }

    /**
     * Polls the condition for up to 10 seconds and then throws; waitText and waitGone both go
     * through this.
     */
    fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000, what)

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The files FAB (its label is not merged into the button). */
    fun fab() = compose.onNodeWithText("Создать", useUnmergedTree = true).performClick()

    /** The ⋮ button of the row or cell that shows [name]. */
    fun menuOf(name: String) = compose.onNode(hasContentDescription("Действия") and hasParent(hasText(name, substring = true))).performClick()

    /** The text field whose label is [label]. */
    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * waitForIdle first lets the effect of the last click launch its intent; nextStartedActivity
     * removes that intent from the shadow's queue, so each call returns the next one, or null.
     */
    fun nextStarted(): Intent? {
        compose.waitForIdle()
        return shadowOf(compose.activity).nextStartedActivity
    }
}

@RunWith(RobolectricTestRunner::class)
// Under Robolectric an AlertDialog holding a text field never gets idle on screens 360dp wide or more.
@org.robolectric.annotation.Config(qualifiers = "w320dp-h1600dp")
class FilesScreenTest : StandInScreenTest() {

    private fun show() {
        // Every callback is a no-op lambda, so navigation that leaves the screen does nothing in
        // these tests.
        compose.setContent { FilesScreen(prefs, {}, {}, {}, {}) }
    }

    @Test
    fun browsesFoldersBreadcrumbsAndTypedPaths() {
        // The tree Docs/Work/plan.txt is written straight into the store before the screen loads.
        val docs = store.createFolder("Docs", null)
        val work = store.createFolder("Work", docs.id)
        store.putFile("plan.txt", work.id, "x".toByteArray(), "text/plain")
        show()
        waitText("Docs")
        // Pull to refresh shows what the server got meanwhile.
        store.createFolder("Late", null)
        // The drag ends 600 px below the node's bottom edge, a pull long enough to start a
        // refresh; the folder added after loading can only appear through that refresh.
        compose.onNodeWithText("Docs").performTouchInput { swipeDown(endY = bottom + 600f) }
        waitText("Late")
        click("Docs")
        waitText("Work")
        click("Work")
        waitText("plan.txt")
        // A crumb leads back up.
        compose.onAllNodesWithText("Корень")[0].performClick()
        waitText("Docs")
        compose.onNodeWithContentDescription("Ввести путь").performClick()
        // Typed from the root after the crumb, a relative path goes down two levels and lands in
        // Work.
        field("Путь").performTextInput("Docs/Work")
        click("OK")
        waitText("plan.txt")
        compose.onNodeWithContentDescription("Ввести путь").performClick()
        // A path to a folder that does not exist shows an error and leaves the listing where it
        // was, so plan.txt must still be there afterwards.
        field("Путь").performTextInput("/Нет")
        click("OK")
        waitText("Папка «Нет» не найдена", substring = true)
        compose.onNodeWithText("plan.txt").assertExists()
    }

    @Test
    fun gridViewIsKeptAcrossFolders() {
        val docs = store.createFolder("Docs", null)
        store.createFolder("Inner", docs.id)
        show()
        waitText("Docs")
        chooseGrid()
        // Grid cells carry no subtitle line.
        waitGone("Папка ·", substring = true)
        click("Docs")
        waitText("Inner")
        // Checked again inside Docs: the chosen view survives navigation instead of resetting to
        // the list.
        assertTrue(compose.onAllNodesWithText("Папка ·", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun renamesMovesAndDeletesOneOrSeveral() {
        val target = store.createFolder("Target", null)
        val a = store.putFile("a.txt", null, "a".toByteArray(), "text/plain")
        val b = store.putFile("b.txt", null, "b".toByteArray(), "text/plain")
        val c = store.putFile("c.txt", null, "c".toByteArray(), "text/plain")
        show()
        waitText("a.txt")
        menuOf("a.txt")
        click("Переименовать")
        // Replacement overwrites the field's whole text instead of appending to what is already
        // there.
        field("Новое имя").performTextReplacement("a2.txt")
        click("Сохранить")
        waitText("a2.txt")
        assertEquals("a2.txt", store.files[a.id]!!.name)
        menuOf("a2.txt")
        click("Переместить")
        // Once the move picker is open, "Target" shows both in the list behind it and in the
        // picker, and onLast takes the picker's entry.
        waitFor { compose.onAllNodesWithText("Target").fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText("Target").onLast().performClick()
        click("Выбрать")
        waitGone("a2.txt")
        assertEquals(target.id, store.files[a.id]!!.folderId)
        // Back to the root: the picker opens there.
        click("Target")
        waitText("a2.txt")
        menuOf("a2.txt")
        click("Переместить")
        // No folder is tapped, so "Выбрать" takes the folder the picker opened in, the root, and
        // the file's folderId becomes null.
        click("Выбрать")
        waitGone("a2.txt")
        assertNull(store.files[a.id]!!.folderId)
        compose.onAllNodesWithText("Корень")[0].performClick()
        waitText("a2.txt")
        menuOf("b.txt")
        // The first click is the menu item and the second is the confirm button in the dialog that
        // has the same label.
        click("Удалить")
        click("Удалить")
        waitGone("b.txt")
        assertNull(store.liveFile(b.id))
        // Several: long press selects, a tap adds, the top bar deletes both.
        compose.onNodeWithText("c.txt").performTouchInput { longClick() }
        compose.onNodeWithText("Target").performClick()
        compose.onNodeWithContentDescription("Удалить").performClick()
        // The count is 2 because the selection holds one file and one folder.
        waitText("Удалить 2 элементов?")
        click("Удалить")
        waitGone("c.txt")
        assertNull(store.liveFile(c.id))
        assertNull(store.liveFolder(target.id))
    }

    @Test
    fun starsAndUnstars() {
        val f = store.putFile("star.txt", null, "s".toByteArray(), "text/plain")
        show()
        waitText("star.txt")
        menuOf("star.txt")
        click("В избранное")
        // Favorites are kept as (kind, id) pairs, so the check is on the pair "file" to the file's
        // id.
        waitFor { ("file" to f.id) in store.favorites }
        // The "В избранном" badge appears only once the screen itself reflects the star, not just
        // the store.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("В избранном")).fetchSemanticsNodes().isNotEmpty() }
        menuOf("star.txt")
        click("Убрать из избранного")
        waitFor { ("file" to f.id) !in store.favorites }
    }

    @Test
    fun showsInfoAndRestoresVersion() {
        store.createFolder("Box", null)
        val f = store.putFile("v.txt", null, "first".toByteArray(), "text/plain")
        // Uploading the same name with policy "replace" and replaceId adds a second version to the
        // same file record instead of creating a new file.
        store.putFile("v.txt", null, "second!".toByteArray(), "text/plain", policy = "replace", replaceId = f.id)
        show()
        waitText("v.txt")
        menuOf("v.txt")
        click("Сведения")
        waitText("text/plain")
        compose.onNodeWithText("Размер").assertExists()
        click("Закрыть")
        // Info for a folder shows "Создана" where a file's info shows type and size.
        menuOf("Box")
        click("Сведения")
        compose.onNodeWithText("Создана").assertExists()
        click("Закрыть")
        menuOf("v.txt")
        click("Версии")
        waitText("v1.0 · v1.0")
        // "Restore" is taken from the row whose sibling shows that version label, so the earlier
        // version is the one restored and the content goes back to "first".
        compose.onNode(hasText("Restore") and hasAnySibling(hasText("v1.0 · v1.0"))).performClick()
        waitFor { String(store.content(store.files[f.id]!!)) == "first" }
    }

    @Test
    fun downloadsAndOpensFileAndFolderZip() {
        val folder = store.createFolder("Arch", null)
        store.putFile("in.txt", folder.id, "inside".toByteArray(), "text/plain")
        store.putFile("data.bin", null, "payload".toByteArray(), "application/octet-stream")
        show()
        waitText("data.bin")
        click("data.bin")
        // Tapping a file the screen does not preview downloads it into cacheDir/downloads and then
        // starts a VIEW intent on a content Uri for that copy.
        waitText("Скачано: data.bin")
        val open = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content", open.data!!.scheme)
        assertEquals("payload", java.io.File(compose.activity.cacheDir, "downloads/data.bin").readText())
        menuOf("Arch")
        click("Скачать ZIP")
        waitText("Скачано: Arch.zip")
        // A folder downloads as "<name>.zip", and the intent that opens it has the type
        // application/zip.
        assertEquals("application/zip", nextStarted()!!.type)
    }

    @Test
    fun previewsTextAndImageWithZoomAndPlaysVideo() {
        store.putFile("note.txt", null, "hello preview".toByteArray(), "text/plain")
        store.putFile("pic.png", null, PNG, "image/png")
        store.putFile("clip.mp4", null, "mp4".toByteArray(), "video/mp4")
        show()
        waitText("note.txt")
        click("note.txt")
        waitText("hello preview")
        compose.onNodeWithContentDescription("Закрыть просмотр").performClick()
        click("pic.png")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("pic.png")).fetchSemanticsNodes().isNotEmpty() }
        val image = compose.onNode(hasContentDescription("pic.png"))
        // Zoom scales around the centre, so the image's corner moves out past its old place.
        val before = image.fetchSemanticsNode().positionInRoot.x
        // Both fingers start 10 px either side of the centre and spread to 150 px, so this pinch
        // zooms in.
        image.performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f)) }
        compose.waitForIdle()
        assertTrue(image.fetchSemanticsNode().positionInRoot.x < before)
        compose.onNodeWithContentDescription("Закрыть просмотр").performClick()
        click("clip.mp4")
        // peekNextStartedActivity does not consume the intent, so nextStarted can still take the
        // same one afterwards.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals("video/mp4", nextStarted()!!.type)
    }

    @Test
    fun showsQuotaAndOpensUploadPickers() {
        // A quota of 4096 bytes holding one 1024-byte file gives 1024 / 4096 = 25%, the label the
        // test waits for and taps.
        store.quotaBytes = 4096
        store.putFile("q.txt", null, ByteArray(1024), "text/plain")
        show()
        waitText("25%")
        click("25%")
        waitText("Место на Диске")
        click("Понятно")
        fab()
        click("Загрузить файлы")
        // Reading nextStartedActivityForResult removes the intent, so the next read after the
        // folder item returns the folder picker's intent.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
        // The sheet stays until the picker answers.
        click("Загрузить папку")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun uploadsPickedFilesIntoOpenFolder() {
        val docs = store.createFolder("Docs", null)
        StandInRule().online(true)
        show()
        waitText("Docs")
        click("Docs")
        waitText("Папка пуста")
        // The picked file arrives through a content Uri that StandInRule builds from the given
        // name and bytes, and it is uploaded into the open folder, Docs.
        pickFile("up.txt", "picked bytes".toByteArray())
        waitText("up.txt")
        val f = store.childFiles(docs.id).single()
        assertEquals("up.txt", f.name)
        assertEquals("picked bytes", String(store.content(f)))
    }

    @Test
    fun createsFolderAndRefusesBlankName() {
        show()
        waitText("Папка пуста")
        fab()
        click("Новая папка")
        // A name of spaces only must be refused: after the click the dialog title is still there
        // and the root has no folders.
        field("Название").performTextInput("   ")
        // Limiting the match to nodes inside a dialog keeps the dialog's button apart from the
        // FAB, whose label is the same.
        val create = compose.onNode(hasText("Создать") and hasAnyAncestor(isDialog()))
        create.performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Новая папка").assertExists()
        assertTrue(store.childFolders(null).isEmpty())
        field("Название").performTextReplacement("Отчёты")
        create.performClick()
        waitText("Отчёты")
        assertEquals("Отчёты", store.childFolders(null).single().name)
    }

    @Test
    fun sharesLinkChangesEmailsAndRevokesIt() {
        store.putFile("doc.txt", null, "d".toByteArray(), "text/plain")
        show()
        waitText("doc.txt")
        menuOf("doc.txt")
        click("Поделиться")
        waitText("/s/", substring = true)
        // Opening the share sheet creates exactly one share, and the later waits read the fields
        // of this same object.
        val share = store.shares.values.single()
        waitText("created", substring = true)
        scrollClick("Скопировать")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The copied link must end with "/s/" and the share's token.
        assertTrue(clip.getItemAt(0).text.endsWith("/s/${share.token}"))
        // Opened again, the same link is reused.
        click("Готово")
        menuOf("doc.txt")
        click("Поделиться")
        waitText("/s/", substring = true)
        // Still one share after the sheet is opened a second time.
        assertEquals(1, store.shares.size)
        scrollClick("7 дней")
        // These waits read fields of the object taken at the start, so they pass only if the store
        // changes that share in place.
        waitFor { share.expiresAt != null }
        scrollClick("Пароль: нет")
        field("Новый пароль").performTextInput("pw")
        scrollClick("Сохранить пароль")
        waitFor { share.passwordSha != null }
        scrollClick("Лимит скачиваний: нет", substring = true)
        field("Лимит").performTextInput("5")
        scrollClick("Сохранить лимит")
        waitFor { share.maxDownloads == 5 }
        // The switch has no text of its own and is found as the toggleable node next to its label,
        // scrolled into view before the click.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Разрешить скачивание"))).performScrollTo().performClick()
        waitFor { !share.allowDownload }
        field("E-mail получателя").performTextInput("friend@example.org")
        scrollClick("Отправить по e-mail")
        waitFor { store.outbox.singleOrNull()?.to == "friend@example.org" }
        waitText("email_sent", substring = true)
        click("Отозвать")
        waitFor { share.revokedAt != null }
        // After revoking, no text containing "/s/" is left on screen.
        waitGone("/s/", substring = true)
    }

    @Test
    fun listsGrantsAndRevokesAccess() {
        val team = store.createFolder("Team", null)
        store.grant("folder", team.id, "guest@clouddrive.test", "editor", null)
        show()
        waitText("Team")
        menuOf("Team")
        click("Доступ")
        waitText("guest@clouddrive.test")
        click("Отозвать доступ")
        waitText("Доступ никому не выдан")
        assertTrue(store.grants.isEmpty())
        field("E-mail пользователя").performTextInput("colleague@clouddrive.test")
        click("Выдать доступ")
        waitText("Отозвать доступ")
        // The only grant left is the new one, for grantee id 2 with the role viewer.
        assertEquals(listOf(2 to "viewer"), store.grants.map { it.granteeId to it.role })
    }

    /**
     * Scrolls first because controls lower in the share sheet can be outside the 1600dp-tall
     * window, and a click there would miss.
     */
    private fun scrollClick(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).performScrollTo().performClick()

    @Test
    fun fileOfSeveralChunksArrivesWholeAndTheSameContentAgainIsLinked() {
        StandInRule().online(true)
        // With 64 KiB chunks, the 65,537-byte file needs two chunk requests: 65,536 bytes, then 1
        // byte.
        store.maxChunkBytes = 64 * 1024
        // The bytes follow i % 251, so the two chunks differ and a mix-up in order would fail the
        // contentEquals check.
        val big = ByteArray(64 * 1024 + 1) { (it % 251).toByte() }
        show()
        waitText("Папка пуста")
        pickFile("big.bin", big)
        waitText("big.bin")
        assertTrue(big.contentEquals(store.content(store.childFiles(null).single())))
        assertEquals(2, store.chunkRequests)
        // The same bytes under a new name cause no further chunk requests, so the count stays at 2
        // and the toast reports an upload without transfer.
        pickFile("copy.bin", big)
        waitText("copy.bin")
        assertEquals(2, store.chunkRequests)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Файл уже был на диске — загружен без передачи"))
    }

    /** A picked device folder: its folders and files arrive, a taken name becomes an issue that Files counts and resolves. */
    @Test
    fun uploadsPickedFolderTreeAndItsNameConflictFollowsOnFiles() {
        StandInRule().online(true)
        val tree = store.createFolder("Tree", null)
        store.putFile("a.txt", tree.id, "old".toByteArray(), "text/plain")
        // The device tree holds a.txt, whose name the server already has in Tree, plus b.txt,
        // sub/c.txt and an empty folder.
        val dir = java.io.File(compose.activity.filesDir, "device/Tree")
        java.io.File(dir, "sub").mkdirs()
        java.io.File(dir, "empty").mkdirs()
        mapOf("a.txt" to "new", "b.txt" to "b", "sub/c.txt" to "c").forEach { (n, t) -> java.io.File(dir, n).writeText(t) }
        show()
        waitText("Tree")
        pickTree(dir)
        // Only a.txt conflicts, so exactly one upload error is counted while the other entries are
        // created.
        waitText("Ошибки загрузки: 1")
        fun text(folder: Int?, name: String) = String(store.content(store.childFiles(folder).single { it.name == name }))
        val sub = store.childFolders(tree.id).single { it.name == "sub" }
        assertEquals("c", text(sub.id, "c.txt"))
        assertEquals("b", text(tree.id, "b.txt"))
        assertEquals(listOf("empty", "sub"), store.childFolders(tree.id).map { it.name }.sorted())
        // Until the conflict is resolved, the server's a.txt keeps its old content.
        assertEquals("old", text(tree.id, "a.txt"))
        // The issues list opened by itself; the card replaces the server's a.txt and the count goes.
        compose.onNodeWithText("Конфликт имени", substring = true).performClick()
        click("Подробнее")
        waitText("Проблема загрузки")
        // "Заменить" overwrites the server's a.txt with the device's copy, and the error count
        // disappears.
        click("Заменить")
        waitGone("Ошибки загрузки", substring = true)
        assertEquals("new", text(tree.id, "a.txt"))

        // A folder with nothing to upload is created and reported.
        pickTree(java.io.File(compose.activity.filesDir, "device/Пусто").apply { mkdirs() })
        waitText("Пусто")
        // The upload of the empty folder leaves exactly one notification, whose text says the
        // folder is empty.
        val done = shadowOf(compose.activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("Папка пуста", done.extras.getString(android.app.Notification.EXTRA_TEXT))
    }

    /** Answers the picker of the add sheet's [item] with [uri]. */
    private fun pick(item: String, uri: Uri) {
        // The FAB opens the add sheet, and tapping the item starts the picker for result that is
        // answered below.
        fab()
        click(item)
        val activity = shadowOf(compose.activity)
        // The result carries the Uri as its data with RESULT_OK, as a system picker returns a
        // choice.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun pickFile(name: String, bytes: ByteArray) =
        pick("Загрузить файлы", ru.zenrovia.clouddrive.StandInRule().contentUri(name, bytes))

    /** [dir] picked as a device folder, served as a document tree. */
    private fun pickTree(dir: java.io.File) {
        // base is the folder's parent, so the tree's document id is just the folder's name and its
        // children's ids are paths under it.
        TreeProvider.base = dir.parentFile!!
        // Creates the provider under the authority "test.tree", the one the tree Uri below names.
        Robolectric.buildContentProvider(TreeProvider::class.java).create("test.tree")
        // The screen receives a tree Uri whose root document id is the folder's name.
        pick("Загрузить папку", DocumentsContract.buildTreeDocumentUri("test.tree", dir.name))
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        )
    }
}

/** A device folder as the system picker gives it: documents under [base], a document id being the path below it. */
class TreeProvider : ContentProvider() {
    /**
     * In tree Uris of the form tree/<id>/document/<docId>[/children], segment 3 is the decoded
     * document id, a relative path such as "Tree/sub", resolved against base.
     */
    private fun file(uri: Uri) = java.io.File(base, uri.pathSegments[3])
    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/plain"
    /**
     * The file is opened read-only whatever mode the caller asks for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * With no projection, only the display name and size columns are returned.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)).apply {
            val f = file(uri)
            // A Uri with more than four segments ends in /children, so the folder's entries are
            // listed, sorted by path for a stable order; otherwise the row describes the document
            // itself.
            for (doc in if (uri.pathSegments.size > 4) f.listFiles()!!.sorted() else listOf(f)) addRow(columnNames.map {
                when (it) {
                    // The id is the path relative to base, e.g. base device and file
                    // device/Tree/sub/c.txt give "Tree/sub/c.txt".
                    Document.COLUMN_DOCUMENT_ID -> doc.relativeTo(base).path
                    Document.COLUMN_DISPLAY_NAME -> doc.name
                    // Folders get the directory MIME type, which lets a reader tell them apart
                    // from files; every file reports text/plain.
                    Document.COLUMN_MIME_TYPE -> if (doc.isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                    Document.COLUMN_SIZE -> doc.length()
                    else -> null
                }
            })
        }
    /**
     * Writes are refused: insert returns null, and update and delete change nothing and report 0
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Static, so pickTree can set it before Robolectric creates the provider instance that
         * reads it.
         */
        lateinit var base: java.io.File
    }
}
