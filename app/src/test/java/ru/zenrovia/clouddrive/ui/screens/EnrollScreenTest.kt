/*
 * Drives EnrollScreen through Compose on a device that is not yet enrolled, using a new enrollment
 * key from the StandInRule store in key@url form. One test types the key and taps the enroll
 * button. The other passes the key in a deep link, which the screen fills in and reports as
 * consumed before the tap. Both wait for onEnrolled to run, then check the saved enrollment.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.net.URLEncoder
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.zenrovia.clouddrive.StandInRule

/** The start screen of a device that is not enrolled, with a typed key and with the deep link. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class EnrollScreenTest {
    @get:Rule val standIn = StandInRule(enrolled = false)
    /**
     * Compose effects run on a StandardTestDispatcher, so each check polls with waitUntil for up
     * to 10 s rather than asserting at once.
     */
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())

    private fun key() = standIn.store.createEnrollmentKey(mfa = false).first + "@" + standIn.server.url

    @Test fun typedStandInKeyEnrolls() {
        var enrolled = false
        rule.setContent { EnrollScreen(standIn.prefs, onEnrolled = { enrolled = true }) }
        rule.onNodeWithText("Ключ привязки").performTextInput(key())
        rule.onNodeWithText("Привязать устройство").performClick()
        rule.waitUntil(10_000) { enrolled }
        assertTrue(standIn.prefs.isEnrolled)
        assertEquals(standIn.server.url, standIn.prefs.serverUrl)
    }

    @Test fun deepLinkFillsTheKeyAndIsConsumed() {
        // The key is URL-encoded in the link, so @, : and / must be decoded back before the key is
        // filled in.
        val link = "clouddrive://enroll?key=" + URLEncoder.encode(key(), "UTF-8")
        var consumed = false
        var enrolled = false
        rule.setContent {
            EnrollScreen(standIn.prefs, pendingEnrollUri = link, onPendingEnrollConsumed = { consumed = true }, onEnrolled = { enrolled = true })
        }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ключ из QR подставлен. Нажмите «Привязать устройство».")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(consumed)
        rule.onNodeWithText("Привязать устройство").performClick()
        rule.waitUntil(10_000) { enrolled }
        assertTrue(standIn.prefs.isEnrolled)
        // Enrolling also schedules the periodic sync, as exactly one unique work entry in the
        // ENQUEUED state.
        val periodic = WorkManager.getInstance(standIn.context).getWorkInfosForUniqueWork("clouddrive_sync_periodic").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), periodic.map { it.state })
    }
}
