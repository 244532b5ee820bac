/*
 * Drives MainActivity through ActivityScenario against StandInRule's server, which starts
 * unenrolled. Each test either enrolls through the UI or calls enroll() first, which writes the
 * device into prefs as the rule itself would. The tall qualifiers keep every control of the
 * screens laid out. The tests cover enrolling by deep link, typed keys, QR results and
 * onNewIntent, the bottom tabs and the «Ещё» sections, a shared file reaching a picked folder, and
 * the open_updates extra with the theme surviving recreation. awaitText is the shared wait used
 * throughout.
 */
package ru.zenrovia.clouddrive

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.net.URLEncoder
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.zenrovia.clouddrive.enroll.QrScanActivity

/** The app's start and frame, from MainActivity against the stand-in. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class StartAndFrameTest {
    /**
     * Order 0 runs StandInRule's before() ahead of the compose rule, so the server and prefs exist
     * when the activity starts.
     */
    @get:Rule(order = 0) val standIn = StandInRule(enrolled = false)
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx: Context get() = standIn.context

    /**
     * Enrolls the way StandInRule does when enrolled is true: a device for this install id, and
     * its URL, token and secret in prefs, so MainActivity starts past the enroll screen.
     */
    private fun enroll() {
        val device = standIn.store.addDevice(standIn.prefs.installId)
        standIn.prefs.serverUrl = standIn.server.url
        standIn.prefs.deviceToken = device.token
        standIn.prefs.deviceSecret = device.secret
    }

    @Test fun notEnrolledStartsOnEnrollAndTheDeepLinkKeyOpensFiles() {
        val key = standIn.store.createEnrollmentKey(mfa = false).first + "@" + standIn.server.url
        // The key is URL-encoded because it holds '@' and a URL with its own ':' and '/';
        // MainActivity should read it back from the key query parameter.
        val link = Uri.parse("clouddrive://enroll?key=" + URLEncoder.encode(key, "UTF-8"))
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, ctx, MainActivity::class.java)).use {
            rule.awaitText("Ключ из QR подставлен. Нажмите «Привязать устройство».")
            rule.onNodeWithText("Привязать устройство").performClick()
            rule.awaitText("Избранное")
            assertTrue(standIn.prefs.isEnrolled)
            // A single device in the store shows that the link's key enrolled exactly once.
            assertEquals(1, standIn.store.devices.size)
        }
    }

    /** A blank key keeps the button off, a wrong one shows the server's message, a 2FA key asks for its code. */
    @Test fun blankWrongAndTwoFactorKeys() {
        // With mfa = true the pair's second part is the 2FA code, which is why it is asserted
        // non-null when typed.
        val (key, code) = standIn.store.createEnrollmentKey(mfa = true)
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).use {
            rule.awaitText("Привязать устройство")
            rule.onNodeWithText("Привязать устройство").assertIsNotEnabled()
            rule.onNodeWithText("Ключ привязки").performTextInput("ek_wrong@" + standIn.server.url)
            rule.onNodeWithText("Привязать устройство").performClick()
            // A rejected key only shows a toast, so the wait polls ShadowToast instead of the node
            // tree.
            rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Ключ привязки недействителен или уже использован" }
            // performTextReplacement clears the wrong key first; performTextInput would append to
            // it.
            rule.onNodeWithText("Ключ привязки").performTextReplacement(key + "@" + standIn.server.url)
            rule.onNodeWithText("Привязать устройство").performClick()
            rule.awaitText("Код 2FA")
            rule.onNodeWithText("Код 2FA").performTextInput(code!!)
            rule.onNodeWithText("Подтвердить 2FA").performClick()
            rule.awaitText("Избранное")
            assertTrue(standIn.prefs.isEnrolled)
        }
    }

    /** A scanned QR with only an invite link opens it, a scanned key replaces the link's, and the link through onNewIntent brings it back. */
    @Test fun qrScanAndNewIntentFillTheKey() {
        val key = standIn.store.createEnrollmentKey(mfa = false).first + "@" + standIn.server.url
        val link = Uri.parse("clouddrive://enroll?key=" + URLEncoder.encode(key, "UTF-8"))
        // The same intent later comes through onNewIntent: ActivityScenario knows its activity by this intent.
        val view = Intent(Intent.ACTION_VIEW, link, ctx, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(view).use { scenario ->
            fun scan(raw: String) {
                rule.onNodeWithText("Сканировать QR").performClick()
                scenario.onActivity { a ->
                    val scan = shadowOf(a).nextStartedActivityForResult.intent
                    assertEquals(QrScanActivity::class.java.name, scan.component?.className)
                    // The camera's part: QrScanActivity answers with the decoded text.
                    shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("qr_raw", raw))
                }
            }
            rule.awaitText("Ключ из QR подставлен. Нажмите «Привязать устройство».")
            // A text that is not a key is opened with ACTION_VIEW rather than put into the field,
            // so the link's key stays in place.
            scan("https://invite.example/i/abc")
            rule.waitForIdle()
            scenario.onActivity { a ->
                val opened = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals("https://invite.example/i/abc", opened.dataString)
            }
            // The scanned key replaces the link's: the server refuses it.
            scan("ek_wrong@" + standIn.server.url)
            rule.waitForIdle()
            rule.onNodeWithText("Привязать устройство").performClick()
            rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Ключ привязки недействителен или уже использован" }
            // Intent(view) copies the launch intent, so delivering it again fills the link's valid
            // key back over the wrong one.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(view)) }
            rule.waitForIdle()
            rule.onNodeWithText("Привязать устройство").performClick()
            rule.awaitText("Избранное")
            assertTrue(standIn.prefs.isEnrolled)
        }
    }

    @Test fun tabsAndMoreOpenTheirScreens() {
        enroll()
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).use {
            rule.awaitText("Фото")
            rule.onNodeWithText("Фото").performClick()
            rule.awaitText("Галерея изображений с Диска появится в следующей волне. Пока смотрите фото в разделе «Файлы».")
            // Each «Ещё» item is paired with a text that only its own section shows.
            val more = listOf(
                "Профиль" to "Имя, аватар, место на Диске и очередь операций",
                "Настройки" to "Оформление, синхронизация, обновления и устройство",
                "Уведомления" to "Нет уведомлений",
                "О приложении" to "Версия клиента, обновления и сведения об устройстве",
            )
            rule.onNodeWithText("Ещё").performClick()
            for ((item, text) in more) {
                // Back from each section returns to «Ещё».
                rule.awaitText("К файлам")
                rule.onNodeWithText(item).performClick()
                rule.awaitText(text)
                // Back goes through the activity's OnBackPressedDispatcher, as the system back key
                // would, and must land on «Ещё»; the next pass's «К файлам» wait checks that.
                it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            }
        }
    }

    /** A file shared to the app (ACTION_SEND): share import opens and the file lands in the picked folder under its name. */
    @Test fun sharedFileOpensShareImportAndArrives() {
        enroll()
        // The folder is created before launch, so it is already in share import's folder list.
        val inbox = standIn.store.createFolder("Входящие", null)
        val send = Intent(Intent.ACTION_SEND).setClass(ctx, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, standIn.contentUri("note.txt", "N".toByteArray()))
        ActivityScenario.launch<MainActivity>(send).use {
            rule.awaitText("Входящие")
            rule.onNodeWithText("Входящие").performClick()
            // Enabled once the folder's list has loaded.
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("Загрузить сюда (1)") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Загрузить сюда (1)").performClick()
            // Done: back on the tabs.
            rule.awaitText("Избранное")
            // single() also asserts that nothing else was uploaded into the folder.
            val f = standIn.store.childFiles(inbox.id).single()
            assertEquals("note.txt" to "N", f.name to String(standIn.store.content(f)))
        }
    }

    @Test fun openUpdatesOpensSettingsAndTheThemeIsKept() {
        enroll()
        // The extra is read at start-up and should open Settings instead of the Files tabs.
        val intent = Intent(ctx, MainActivity::class.java).putExtra("open_updates", true)
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.awaitText("Оформление, синхронизация, обновления и устройство")
            rule.onNodeWithText("Тёмная").performClick()
            // The theme mode is stored in prefs as the enum name string.
            assertEquals("DARK", standIn.prefs.themeMode)
            // Recreated with the same intent: Settings again, the mode read back from prefs.
            it.recreate()
            rule.awaitText("Оформление, синхронизация, обновления и устройство")
            rule.onNodeWithText("Тёмная").assertIsSelected()
        }
    }
}

/**
 * Polls for up to 15 000 ms; waitUntil throws if no node ever shows the text, which fails the
 * test.
 */
internal fun ComposeTestRule.awaitText(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
