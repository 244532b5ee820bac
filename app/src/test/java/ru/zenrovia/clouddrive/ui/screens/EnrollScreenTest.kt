package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.RobolectricTestRunner
import ru.zenrovia.clouddrive.CloudDriveApp

@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class EnrollScreenTest {
    @get:Rule val standIn = StandInRule(enroll = false)
    // Continuations come back to the test thread (the main looper), as on a device.
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<CloudDriveApp>()

    @Test
    fun deepLinkKeyThenButtonEnrollsAndStartsSync() {
        val (key, _) = standIn.store.createEnrollmentKey(mfa = false)
        val link = "clouddrive://enroll?key=" + URLEncoder.encode("$key@${standIn.server.url}", "UTF-8")
        var enrolled = false
        rule.setContent { EnrollScreen(app.securePrefs, link, onEnrolled = { enrolled = true }) }
        rule.onNodeWithText("Привязать устройство").performClick()
        rule.waitUntil(10_000) { enrolled }

        assertTrue(app.securePrefs.isEnrolled)
        assertEquals(standIn.server.url, app.securePrefs.serverUrl)
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("clouddrive_sync_periodic").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), periodic.map { it.state })
    }
}
