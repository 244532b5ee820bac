/*
 * Renders one screen at a time with setContent and checks that its actions reach both sides:
 * StandInRule's store for server changes and SecurePrefs for local ones. The rule enrolls by
 * default, so each screen can call the server from its first frame. The screens load
 * asynchronously, so the tests wait by polling with waitText or waitUntil, up to 10 s each,
 * instead of asserting at once.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.StandInRule
import ru.zenrovia.clouddrive.ui.theme.ThemeMode

/** Profile, storage, settings, auto-sync folders and notifications, each on its screen against the stand-in. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
// A tall screen: every card of the scrolling screens is laid out in view.
@Config(qualifiers = "w400dp-h2400dp")
class ProfileSettingsTest {
    /**
     * Enrolled by default, unlike the activity tests, since these screens are only reachable after
     * enrollment.
     */
    @get:Rule val standIn = StandInRule()
    // Continuations come back to the test thread (the main looper), as on a device.
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())

    /**
     * Passes once any node shows the text, substrings excluded; it throws after 10 000 ms
     * otherwise.
     */
    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun profileNameChangeReachesTheServerAndTheCache() {
        rule.setContent { ProfileScreen(standIn.prefs, onBack = {}, onOpenStorage = {}) }
        waitText("Владелец")
        // A blank name cannot be saved.
        rule.onNodeWithText("Имя").performTextReplacement(" ")
        rule.onNodeWithText("Сохранить имя").assertIsNotEnabled()
        rule.onNodeWithText("Имя").performTextReplacement("Новое имя")
        rule.onNodeWithText("Сохранить имя").performClick()
        // The name must reach both the store and the prefs cache; each side is polled on its own,
        // since the two may update at different moments.
        rule.waitUntil(10_000) { standIn.store.owner.displayName == "Новое имя" }
        rule.waitUntil(10_000) { standIn.prefs.getCachedDisplayName() == "Новое имя" }
    }

    @Test fun storageBreakdownShowsTypesAndSavings() {
        // Two 2048-byte images with the same bytes; 2048 bytes is the asserted 2.0 KB, one file's
        // size, shown as the saving.
        standIn.store.putFile("a.png", null, ByteArray(2048) { 1 }, "image/png")
        standIn.store.putFile("b.png", null, ByteArray(2048) { 1 }, "image/png")
        rule.setContent { ProfileStorageScreen(standIn.prefs, onBack = {}) }
        waitText("Изображения")
        rule.onNodeWithText("2 файлов").assertExists()
        rule.onNodeWithText("−2.0 KB").assertExists()
    }

    @Test fun settingsThemeAndSwitchesAreStored() {
        var theme: ThemeMode? = null
        rule.setContent {
            SettingsScreen(standIn.prefs, onThemeModeChange = { theme = it }, onOpenAutoSync = {}, onOpenEnroll = {}, onUnenrolled = {})
        }
        rule.onNodeWithText("Тёмная").performClick()
        // The callback gets the mode at once; the prefs check shows it is also stored in a form
        // that ThemeMode.fromStorage reads back.
        assertEquals(ThemeMode.DARK, theme)
        assertEquals(ThemeMode.DARK, ThemeMode.fromStorage(standIn.prefs.themeMode))
        // The section's two switches, in their order: background sync, then Wi‑Fi only.
        val switches = rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Фоновая синхронизация")))
        // One click each must flip the default, so background sync ends up off and Wi-Fi only ends
        // up on.
        switches[0].performClick()
        switches[1].performClick()
        assertFalse(standIn.prefs.backgroundSyncEnabled)
        assertTrue(standIn.prefs.autoSyncWifiOnly)
    }

    @Test fun autoSyncFolderIsListedAndRemoved() {
        // The folder list is stored as a JSON array of objects with uri and name; the screen reads
        // it when it opens.
        standIn.prefs.syncFoldersJson =
            JSONArray().put(JSONObject().put("uri", "content://tree/dcim").put("name", "DCIM")).toString()
        rule.setContent { AutoSyncSettingsScreen(standIn.prefs, onBack = {}) }
        rule.onNodeWithText("DCIM").assertExists()
        rule.onNode(isToggleable() and hasAnySibling(hasText("Фото и видео с камеры"))).performClick()
        assertTrue(standIn.prefs.cameraAutoSyncEnabled)
        // The empty-list text and loadSyncFolders both confirm that the removal was written to
        // prefs and not only hidden.
        rule.onNodeWithContentDescription("Удалить").performClick()
        waitText("Пока нет добавленных папок.")
        assertTrue(loadSyncFolders(standIn.prefs).isEmpty())
    }

    @Test fun notificationsRefreshAndMarkAllRead() {
        standIn.store.notify("info", "Первое", "текст")
        rule.setContent { NotificationsScreen(standIn.prefs, onBack = {}) }
        waitText("Первое")
        // Added after the first load, so it can only appear if «Обновить» fetches the list again.
        standIn.store.notify("info", "Второе", "текст")
        rule.onNodeWithContentDescription("Обновить").performClick()
        waitText("Второе")
        rule.onNodeWithContentDescription("Прочитать все").performClick()
        // Both stored notifications must get a readAt time, not only the one shown last.
        rule.waitUntil(10_000) { standIn.store.notifications.all { it.readAt != null } }
    }
}
