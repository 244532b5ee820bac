/*
 * Tests FavoritesScreen using the compose rule and store from StandInScreenTest. Starred items
 * must appear, list and grid views must differ in their subtitle, and the Обновить action must
 * reload. An item's sheet must offer preview, versions with restore, access with revoke, and
 * unstarring. Each action is checked against both the screen and the store.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h1600dp")
class FavoritesScreenTest : StandInScreenTest() {

    private fun show() {
        compose.setContent { FavoritesScreen(prefs) }
    }

    @Test
    fun listsInListAndGridAndRefreshes() {
        val folder = store.createFolder("Любимая", null)
        store.star("folder", folder.id)
        show()
        waitText("Любимая")
        // In the list view a row shows a subtitle starting with Папка ·, and the grid view drops
        // that subtitle but keeps the name.
        compose.onNodeWithText("Папка ·", substring = true).assertExists()
        chooseGrid()
        waitGone("Папка ·", substring = true)
        compose.onNodeWithText("Любимая").assertExists()
        // A file starred after the screen has loaded must appear only after the refresh action.
        val file = store.putFile("later.txt", null, "l".toByteArray(), "text/plain")
        store.star("file", file.id)
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitText("later.txt")
    }

    @Test
    fun itemSheetShowsInfoPreviewVersionsAccessAndUnstars() {
        val f = store.putFile("fav.txt", null, "old text".toByteArray(), "text/plain")
        // The second put replaces the first under the same id, so the file has two versions, and
        // the old text is what a restore must bring back.
        store.putFile("fav.txt", null, "new text".toByteArray(), "text/plain", replaceId = f.id)
        store.star("file", f.id)
        store.grant("file", f.id, "guest@clouddrive.test", "viewer", null)
        show()
        waitText("fav.txt")
        click("fav.txt")
        // Info rows name the file's own type.
        waitText("text/plain")
        click("Просмотр")
        waitText("new text")
        compose.onNodeWithContentDescription("Закрыть просмотр").performClick()
        click("fav.txt")
        click("Версии")
        waitText("v1.0 · v1.0")
        // Restore is chosen on the row whose sibling shows v1.0 · v1.0, after which the store's
        // current content must become the old text.
        compose.onNode(hasText("Restore") and hasAnySibling(hasText("v1.0 · v1.0"))).performClick()
        waitFor { String(store.content(store.files[f.id]!!)) == "old text" }
        click("fav.txt")
        click("Доступ")
        waitText("guest@clouddrive.test")
        // Revoking the only grant empties the store's grants and shows the empty-access text.
        click("Отозвать")
        waitText("Доступ никому не выдан")
        assertTrue(store.grants.isEmpty())
        click("Закрыть")
        click("fav.txt")
        // Unstarring the last favorite shows the empty state and leaves no fav.txt node on screen.
        click("Убрать из избранного")
        waitText("В избранном пусто")
        assertEquals(0, store.favorites.size)
        assertTrue(compose.onAllNodesWithText("fav.txt").fetchSemanticsNodes().isEmpty())
    }
}
