package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineOpType
import ru.zenrovia.clouddrive.sync.OfflineQueue
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

/** Files shared into the app (ACTION_SEND / SEND_MULTIPLE) and the upload-issue dialogs the import opens. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class ShareImportAndUploadIssuesTest {
    @get:Rule val standIn = StandInRule()
    // Coroutines resume on the main looper, as on a device.
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private var finished = 0

    @Before fun provider() {
        // The app's FileProvider as the manifest declares it (Robolectric starts no provider by itself).
        val info = ctx.packageManager.resolveContentProvider("${ctx.packageName}.fileprovider", PackageManager.GET_META_DATA)!!
        Robolectric.buildContentProvider(FileProvider::class.java).create(info)
    }

    /** A file another app shares: a content Uri with its own display name. */
    private fun shared(name: String, text: String): Uri {
        val f = File(File(ctx.filesDir, "outside").also { it.mkdirs() }, name).apply { writeText(text) }
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    }


    private fun importScreen(vararg uris: Uri) = rule.setContent {
        ShareImportScreen(standIn.prefs, uris.toList(), onFinished = { finished++ }, onCancel = {})
    }

    /** The upload button is enabled once the folder list has loaded; a click before that is ignored. */
    private fun uploadHere(count: Int) {
        val button = hasText("Загрузить сюда ($count)") and isEnabled()
        rule.until { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(button).performClick()
    }

    private fun content(folder: Int?, name: String) =
        standIn.store.childFiles(folder).single { it.name == name }.let { String(standIn.store.content(it)) }

    @Test fun sendMultipleIntoPickedFolder() {
        val photos = standIn.store.createFolder("Фото", null)
        importScreen(shared("a.txt", "A"), shared("b.txt", "BB"))
        rule.untilText("Фото")
        rule.onNodeWithText("Фото").performClick()
        rule.untilText("2 файл(ов) · папка: Корень / Фото")
        uploadHere(2)
        rule.until { finished == 1 }
        assertEquals("A", content(photos.id, "a.txt"))
        assertEquals("BB", content(photos.id, "b.txt"))
    }

    /** Shared while offline: the upload waits, its queue entry pending, and goes on when the network is back. */
    @Test fun uploadWaitsForNetwork() {
        standIn.online(false)
        importScreen(shared("late.txt", "L"))
        // The screen's coroutines run on this thread, so the network comes back from another one once
        // the upload listens for it.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        var waiting: List<Any> = emptyList()
        val back = thread {
            while (shadowOf(cm).networkCallbacks.isEmpty()) Thread.sleep(20)
            waiting = listOf(OfflineQueue.list(standIn.prefs).single().status, standIn.store.childFiles(null).size)
            standIn.online(true)
        }
        uploadHere(1)
        rule.until { finished == 1 }
        back.join()
        assertEquals(listOf(OfflineOpStatus.PENDING, 0), waiting)
        assertEquals("L", content(null, "late.txt"))
        assertEquals(OfflineOpStatus.DONE, OfflineQueue.list(standIn.prefs).single().status)
    }

    /** A name taken in the folder becomes an issue; the dialog replaces, keeps both or skips, and the count follows. */
    @Test fun nameConflictsReplaceKeepBothSkip() {
        standIn.store.putFile("a.txt", null, "old".toByteArray(), "text/plain")
        standIn.store.putFile("b.txt", null, "old".toByteArray(), "text/plain")
        standIn.store.putFile("c.txt", null, "old".toByteArray(), "text/plain")
        importScreen(shared("a.txt", "new-a"), shared("b.txt", "new-b"), shared("c.txt", "new-c"))
        rule.untilText("3 файл(ов) · папка: Корень")
        uploadHere(3)
        rule.untilText("Проблемы загрузки")
        assertEquals(3, UploadIssuesStore.openIssues().count { it.kind == "name_conflict" })
        val (a, b, c) = listOf("a.txt", "b.txt", "c.txt").map { n -> UploadIssuesStore.openIssues().single { it.name == n }.id }

        // Details of a: the card, then "Заменить".
        rule.onNodeWithText("Конфликт имени", substring = true).performClick()
        rule.onAllNodes(hasText("Подробнее"))[0].performScrollTo().performClick()
        rule.untilText("Проблема загрузки")
        rule.onNodeWithText("1 / 3").assertExists()
        rule.onNodeWithText("Заменить").performClick()
        rule.until { UploadIssuesStore.get(a) == null }
        assertEquals("new-a", content(null, "a.txt"))

        // b: keep both.
        rule.untilText("Проблемы загрузки")
        rule.onNodeWithText("Конфликт имени", substring = true).performClick()
        rule.onAllNodes(hasText("Подробнее"))[0].performScrollTo().performClick()
        rule.untilText("Проблема загрузки")
        rule.onNodeWithText("Переименовать").performClick()
        rule.until { UploadIssuesStore.get(b) == null }
        assertEquals("old", content(null, "b.txt"))
        assertEquals("new-b", content(null, "b (1).txt"))

        // c: skipped, nothing changes and the import ends.
        rule.untilText("Проблемы загрузки")
        rule.onNodeWithText("Пропустить все").performClick()
        rule.until { finished == 1 }
        assertTrue(UploadIssuesStore.get(c) == null)
        assertEquals("old", content(null, "c.txt"))
    }

    /** A failure that is not a conflict (quota) is retried from the dialog once the cause is gone. */
    @Test fun otherErrorRetried() {
        standIn.store.quotaBytes = 1
        importScreen(shared("big.txt", "too big"))
        uploadHere(1)
        rule.untilText("Проблемы загрузки")
        rule.onNodeWithText("Загружено с ошибками: 1").assertExists()
        standIn.store.quotaBytes = 1L shl 30
        rule.onNodeWithText("Повторить все").performClick()
        rule.until { finished == 1 }
        assertEquals("too big", content(null, "big.txt"))
    }

    /** The uploads hub counts open issues, skips them, and leads back to Files. */
    @Test fun uploadsHubIssueCountAndFiles() {
        UploadIssuesStore.record("x.bin", null, "content://x", 3, RuntimeException("Ошибка"))
        OfflineQueue.enqueue(standIn.prefs, OfflineOpType.UPLOAD, "x.bin", "Файл с таким именем уже есть", OfflineOpStatus.FAILED)
        var toFiles = 0
        rule.setContent { UploadsHubScreen(onBack = {}, onOpenOfflineFiles = { toFiles++ }, onOpenOfflineDownloadPicker = {}) }
        rule.untilText("Проблемы загрузки: 1")
        rule.onNodeWithText("Открыть").performClick()
        rule.onNodeWithText("Пропустить все").performClick()
        rule.untilText("Проблемы загрузки: 0")
        rule.onNodeWithText("Нет незавершённых загрузок").assertExists()
        rule.onNodeWithText("Перейти к файлам").performClick()
        assertEquals(1, toFiles)
    }
}

/** Share import's create-folder dialog, whose field takes focus: under the test dispatcher, where a focused field idles. */
@RunWith(RobolectricTestRunner::class)
class ShareImportCreateFolderTest : StandInScreenTest() {
    @Test fun createsDestinationFolderAndUploadsIntoIt() {
        StandInRule().online(true)
        var finished = false
        val uri = ru.zenrovia.clouddrive.StandInRule().contentUri("a.txt", "A".toByteArray())
        compose.setContent { ShareImportScreen(prefs, listOf(uri), onFinished = { finished = true }, onCancel = {}) }
        waitText("1 файл(ов) · папка: Корень")
        compose.onNodeWithContentDescription("Новая папка").performClick()
        field("Название").performTextInput(" Новая ")
        compose.onNode(hasText("Создать") and hasAnyAncestor(isDialog())).performClick()
        waitText("Новая")
        click("Новая")
        waitText("1 файл(ов) · папка: Корень / Новая")
        waitFor { compose.onAllNodes(hasText("Загрузить сюда (1)") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Загрузить сюда (1)")
        waitFor { finished }
        assertEquals("A", String(store.content(store.childFiles(store.childFolders(null).single { it.name == "Новая" }.id).single())))
    }
}
