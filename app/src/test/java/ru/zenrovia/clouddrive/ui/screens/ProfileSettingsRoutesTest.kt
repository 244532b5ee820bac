/*
 * Robolectric Compose tests that launch MainActivity with ActivityScenario and walk the profile,
 * storage, updates, auto-sync, unbind, About and Offline screens. StandInRule supplies the
 * context, the prefs and the store, and its order makes it wrap the empty compose rule, which
 * attaches to whatever activity is launched. Each test seeds the store or OfflineQueue, calls
 * start(), and reaches screens either through the "Ещё" menu or directly with the open_updates
 * extra. Checks then read the screen text, the store, the prefs, WorkManager, and the shadow's
 * started intents and toasts.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.zenrovia.clouddrive.MainActivity
import ru.zenrovia.clouddrive.StandInRule
import ru.zenrovia.clouddrive.sync.OfflineOpStatus
import ru.zenrovia.clouddrive.sync.OfflineOpType
import ru.zenrovia.clouddrive.sync.OfflineQueue

/** From MainActivity: profile, settings, auto-sync, About and Offline on their routes against the stand-in. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class ProfileSettingsRoutesTest {
    /**
     * Order 0 is the outer rule, so StandInRule is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val prefs get() = standIn.prefs
    private var app: ActivityScenario<MainActivity>? = null

    @Before fun freshFileProviderRoots() =
        // FileProvider keeps the roots of an earlier test's data dir in a static cache.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After fun close() { app?.close() }

    private fun start(openUpdates: Boolean = false) {
        // With open_updates set to true the tests find the update, auto-sync and unbind controls
        // at once, without going through the menu.
        app = ActivityScenario.launch(Intent(standIn.context, MainActivity::class.java).putExtra("open_updates", openUpdates))
    }

    /**
     * 15 seconds here, longer than the waits in the files tests, because each test launches the
     * whole activity.
     */
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    /** Clicks [text] once it is shown and enabled (a click on a disabled control is lost). */
    private fun click(text: String) {
        // The wait includes isEnabled, so a control that is shown but still disabled is not
        // clicked too early.
        waitFor(hasText(text) and isEnabled())
        rule.onNode(hasText(text) and isEnabled()).performClick()
    }

    private fun more(item: String) {
        // "К файлам" appearing means the menu is open before the item is tapped.
        click("Ещё")
        waitText("К файлам")
        click(item)
    }

    private fun activity(): MainActivity {
        var a: MainActivity? = null
        // onActivity runs the block before it returns, so a is set when it is read.
        app!!.onActivity { a = it }
        return a!!
    }

    private fun back() = app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Answers the picker the screen started, as the system does; returns the picker's action. */
    private fun pick(uri: Uri): String? {
        // Waits for idle so that the click has already started the picker before its intent is
        // taken from the shadow.
        rule.waitForIdle()
        val shadow = shadowOf(activity())
        val started = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        return started.action
    }

    /**
     * Switches carry no text, so each one is found as the toggleable node next to its label.
     */
    private fun switchBeside(label: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(label)))

    @Test fun profileQuotaCardLeadsToStorageAndTheQueueCardListsOps() {
        standIn.store.putFile("a.png", null, ByteArray(2048) { 1 }, "image/png")
        // A DONE operation is queued before launch, so the queue card shows it and "Очистить
        // готовые" has something to clear.
        OfflineQueue.enqueue(prefs, OfflineOpType.UPLOAD, "отчёт.pdf", "выгружен", OfflineOpStatus.DONE)
        start()
        more("Профиль")
        waitText("UPLOAD · p10 · отчёт.pdf")
        click("Очистить готовые")
        waitText("Очередь пуста.")
        assertTrue(OfflineQueue.list(prefs).isEmpty())
        // The ring shows the server's usage once the tree has loaded.
        waitText("Занято 2 КБ", substring = true)
        click("Подробнее")
        waitText("Изображения")
        back()
        waitText("Имя, аватар, место на Диске и очередь операций")
    }

    @Test fun pickedAvatarIsUploadedAndShownAndATooLargeOneIsRefused() {
        start()
        more("Профиль")
        // No avatar yet: the initial of the server's name.
        waitText("В")
        click("Сменить аватар")
        // The picture is 2 MiB plus one byte, just over the limit named in the toast, so it is
        // refused and the owner keeps no avatar.
        assertEquals(Intent.ACTION_GET_CONTENT, pick(standIn.contentUri("big.png", ByteArray(2 * 1024 * 1024 + 1))))
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Аватар слишком большой (макс. 2 МБ)" }
        assertNull(standIn.store.owner.avatar)
        click("Сменить аватар")
        pick(standIn.contentUri("me.png", FilesScreenTest.PNG))
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Аватар обновлён" }
        assertArrayEquals(FilesScreenTest.PNG, standIn.store.owner.avatar)
        assertEquals("image/png", standIn.store.owner.avatarMime)
        // The picture takes the initial's place.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("В")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun updatesCheckDownloadVerifyPromptInstallAndTheAutoUpdateSwitch() {
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        // Version code 50020 is above the 50019 that About shows for the installed build, so the
        // check offers it.
        standIn.store.publishUpdate("0.5.0-alpha.20", 50020, apk, "Исправления")
        shadowOf(standIn.context.packageManager).setCanRequestPackageInstalls(true)
        start(openUpdates = true)
        click("Проверить обновления")
        waitText("Доступна 0.5.0-alpha.20")
        waitText("Исправления")
        click("Скачать и установить")
        waitText("Готово к установке: 0.5.0-alpha.20")
        val shadow = shadowOf(activity())
        // Takes started activities from the shadow until it finds the VIEW intent, skipping any
        // others; it throws if none is found.
        val install = generateSequence { shadow.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through a FileProvider Uri for cache/updates, with read permission
        // granted to the installer.
        assertEquals("content://ru.zenrovia.clouddrive.fileprovider/cache/updates/clouddrive-0.5.0-alpha.20.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(standIn.context.cacheDir, "updates/clouddrive-0.5.0-alpha.20.apk").readBytes())

        // The installed build is what the server has: up to date.
        standIn.store.publishUpdate("0.5.0-alpha.19", 50019, apk, "")
        click("Проверить обновления")
        waitText("Установлена актуальная версия (0.5.0-alpha.19)")

        // Auto-update off: stored, the periodic check cancelled, and the switch shows it after a restart.
        switchBeside("Автообновление").performClick()
        assertFalse(prefs.autoUpdateEnabled)
        val work = WorkManager.getInstance(standIn.context).getWorkInfosForUniqueWork("clouddrive_update_check").get()
        // all is true on an empty list, so this also passes if no periodic check was ever
        // enqueued.
        assertTrue(work.all { it.state == WorkInfo.State.CANCELLED })
        // Recreating the activity proves that the off state of the switch is read back from prefs,
        // not kept in memory.
        app!!.recreate()
        waitText("Автообновление")
        switchBeside("Автообновление").assertIsOff()
    }

    @Test fun autoSyncFromSettingsAddsAPickedFolderAndKeepsItAndTheCameraSwitch() {
        start(openUpdates = true)
        click("Настроить автозагрузку")
        click("Добавить папку")
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(tree))
        waitText(tree.toString())
        switchBeside("Фото и видео с камеры").performClick()
        back()
        // Opened again: the list and the switch come back from SecurePrefs.
        click("Настроить автозагрузку")
        waitText(tree.toString())
        switchBeside("Фото и видео с камеры").assertIsOn()
        // The saved list holds only the picked tree, stored as its Uri string.
        assertEquals(listOf(tree.toString()), loadSyncFolders(prefs).map { it.uri })
    }

    @Test fun unbindReturnsToTheEnrollScreenWithCredentialsCleared() {
        start(openUpdates = true)
        click("Отвязать устройство")
        waitText("Без привязки Диск недоступен. Пароль аккаунта не требуется.")
        // Unbinding clears enrolment, token and secret, and the enrol screen is what shows
        // afterwards.
        assertFalse(prefs.isEnrolled)
        assertNull(prefs.deviceToken)
        assertNull(prefs.deviceSecret)
    }

    @Test fun aboutShowsBuildAndDeviceRowsAndTheUpdatesSection() {
        start()
        more("О приложении")
        // About shows the installId from prefs, then the build and device rows.
        waitText(prefs.installId)
        for (text in listOf("0.5.0-alpha.19", "50019", "ru.zenrovia.clouddrive", "да", "Проверить обновления", "Автообновление")) {
            waitText(text)
        }
    }

    @Test fun offlineOpensFromFilesAndBackReturns() {
        start()
        click("Офлайн")
        waitText("для будущей оффлайн-галереи", substring = true)
        rule.onNodeWithContentDescription("Назад").performClick()
        waitText("Корзина")
        // The Offline text must disappear after Back, which shows the screen really left and did
        // not just draw the files screen over it.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("оффлайн-галереи", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}
