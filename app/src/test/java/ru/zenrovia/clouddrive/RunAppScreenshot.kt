/*
 * Walks MainActivity from the enroll screen to the Files tabs under Robolectric's native graphics,
 * saving a PNG of each window and printing the texts Compose exposes. StandInRule, unenrolled,
 * must run before the compose rule, hence the rule orders. The enrollment key is built from the
 * store's key and the server URL, joined by '@'. shot first collects the semantics texts by
 * walking each root level by level. It then draws every window view, reached through
 * WindowManagerGlobal, into a bitmap.
 */
package ru.zenrovia.clouddrive

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run of the app: starts the stand-in, runs MainActivity under Robolectric against it (enroll screen,
 * then the key typed in and the Files tab), saves each screen to target/screenshots/ and prints its texts.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunAppScreenshot {
    @get:Rule(order = 0) val standIn = StandInRule(enrolled = false)
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun runApp() {
        // createEnrollmentKey returns a pair whose first part is the key; with mfa = false no 2FA
        // code is needed.
        val key = standIn.store.createEnrollmentKey(mfa = false).first + "@" + standIn.server.url
        println("Stand-in: ${standIn.server.url}, key $key")
        ActivityScenario.launch<MainActivity>(Intent(standIn.context, MainActivity::class.java)).use {
            rule.awaitText("Привязка устройства")
            shot("1-enroll")
            rule.onNodeWithText("Ключ привязки").performTextInput(key)
            rule.onNodeWithText("Привязать устройство").performClick()
            rule.awaitText("Избранное")
            shot("2-files")
        }
    }

    private fun shot(name: String) {
        // generateSequence yields the root, then all of its children, then their children, and
        // stops when a level is empty (ifEmpty returns null); flatten then gives every node once,
        // breadth first.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        println("== $name: " + texts.joinToString(" | "))
        val dir = File("target/screenshots").apply { mkdirs() }
        // WindowManagerGlobal is a hidden platform class, so it is reached by reflection;
        // getWindowViews lists the root view of every window, dialogs and popups included.
        @Suppress("UNCHECKED_CAST")
        val views = Class.forName("android.view.WindowManagerGlobal").let { c ->
            val wmg = c.getMethod("getInstance").invoke(null)
            c.getMethod("getWindowViews").invoke(wmg) as List<View>
        }
        views.forEachIndexed { i, v ->
            if (v.width == 0 || v.height == 0) return@forEachIndexed
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // The first window keeps the plain name and the others get their index, e.g.
            // 1-enroll.png and 1-enroll-1.png.
            val f = File(dir, if (i == 0) "$name.png" else "$name-$i.png")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${f.path}")
        }
    }
}
