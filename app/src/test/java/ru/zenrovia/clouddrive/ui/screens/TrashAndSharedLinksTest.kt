package ru.zenrovia.clouddrive.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onChildren
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class TrashAndSharedLinksTest {
    @get:Rule val standIn = StandInRule()
    // Coroutines resume on the main looper, as on a device.
    @get:Rule val rule = createComposeRule(Dispatchers.Main)


    private fun trashedFile(name: String): Int {
        val f = standIn.store.putFile(name, null, "hello".toByteArray(), "text/plain")
        standIn.store.deleteFile(f.id)
        return f.id
    }

    @Test fun trashListsItemsWithRetentionAndRestoresOnTap() {
        standIn.store.retentionDays = 14
        val id = trashedFile("report.txt")
        rule.setContent { TrashScreen(standIn.prefs) }
        rule.untilText("report.txt")
        rule.onNodeWithText("Элементы хранятся 14 дней, затем удаляются автоматически.").assertExists()
        rule.onNodeWithText("1 элементов").assertExists()

        rule.onNodeWithText("report.txt").performClick()
        rule.untilText("Восстановлено: 1")
        assertNotNull(standIn.store.liveFile(id))
        rule.onNodeWithText("Файлы и папки удаляются из корзины через 14 дней.").assertExists()
    }

    @Test fun trashPurgesOnlyAfterConfirmation() {
        val id = trashedFile("old.bin")
        rule.setContent { TrashScreen(standIn.prefs) }
        rule.untilText("old.bin")
        // The row's second button (DeleteForever).
        rule.onNodeWithText("old.bin", substring = true).onChildren().filter(hasClickAction()).onLast().performClick()
        rule.onNodeWithText("Удалить навсегда?").assertExists()
        assertNotNull(standIn.store.files[id])
        rule.onNodeWithText("Удалить навсегда").performClick()
        rule.untilText("В корзине пусто")
        assertNull(standIn.store.files[id])
    }

    @Test fun trashEmptyAndFailedRestore() {
        val id = trashedFile("gone.txt")
        rule.setContent { TrashScreen(standIn.prefs) }
        rule.untilText("gone.txt")
        standIn.store.purgeFile(id)
        rule.onNodeWithText("gone.txt").performClick()
        rule.untilText("Файла нет в корзине")
        rule.onNodeWithText("gone.txt").assertExists()
    }

    @Test fun sharedLinksListedCopiedAndRevokedAfterConfirm() {
        val f = standIn.store.putFile("doc.pdf", null, "pdf".toByteArray(), "application/pdf")
        val share = standIn.store.createShare("file", f.id, null, null, null, true, true, true, null)
        rule.setContent { SharedLinksScreen(prefs = standIn.prefs) }
        rule.untilText("Файл #${f.id}")

        rule.onNodeWithText("C").performClick()
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(true, cm.primaryClip!!.getItemAt(0).text.contains(share.token))
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("X").performClick()
        rule.onNodeWithText("Отозвать ссылку?").assertExists()
        assertNull(standIn.store.shares[share.id]!!.revokedAt)
        rule.onNodeWithText("Отозвать").performClick()
        rule.until { standIn.store.shares[share.id]!!.revokedAt != null }
        rule.untilText("Ссылок нет")
        rule.onNodeWithText("Файл #${f.id}").assertDoesNotExist()
    }

    @Test fun sharedLinksNoneSaysSo() {
        rule.setContent { SharedLinksScreen(prefs = standIn.prefs) }
        rule.untilText("У вас пока нет ссылок")
    }

    @Test fun sharedLinksNotEnrolledSaysSo() {
        standIn.prefs.clearDeviceCredentials()
        rule.setContent { SharedLinksScreen(prefs = standIn.prefs) }
        rule.untilText("Устройство не привязано. Откройте «Профиль».")
    }
}
