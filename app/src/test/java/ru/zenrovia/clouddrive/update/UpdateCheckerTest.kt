package ru.zenrovia.clouddrive.update

import android.app.Application
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.BuildConfig
import ru.zenrovia.clouddrive.StandInRule
import ru.zenrovia.clouddrive.api.ApiException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    @get:Rule val host = StandInRule()
    private val app get() = host.context
    private val prefs get() = host.prefs
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    @Before
    fun publish() = host.store.publishUpdate("0.5.0-alpha.20", 50020, apk, "Исправления")

    @Test
    fun periodicCheckPostsNotificationOpeningUpdates() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        UpdateChecker.scheduleDaily(app)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("clouddrive_update_check").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setPeriodDelayMet(id)
            setAllConstraintsMet(id)
        }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 10_000
        while (nm.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val intent = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals("ru.zenrovia.clouddrive.MainActivity", intent.component?.className)
        assertTrue(intent.getBooleanExtra("open_updates", false))
        assertTrue(prefs.lastUpdateCheck != null)
    }

    @Test
    fun downloadKeepsOnlyApkWithMatchingSha256() {
        val m = UpdateChecker.check(prefs)
        assertTrue(m.updateAvailable)
        assertEquals("0.5.0-alpha.20" to "Исправления", m.latest to m.changelog)
        val progress = mutableListOf<Int>()
        val file = UpdateChecker.downloadAndVerify(app, m) { progress += it }
        assertArrayEquals(apk, file.readBytes())
        assertEquals(100, progress.last())

        // A newer build published after the check: its bytes no longer match the checked SHA-256.
        host.store.publishUpdate("0.5.0-alpha.21", 50021, apk.copyOf().also { it[0] = 9 }, "")
        assertThrows(ApiException::class.java) { UpdateChecker.downloadAndVerify(app, m) {} }
        assertFalse(file.exists())
    }

    @Test
    fun installedVersionIsNoUpdate() {
        host.store.publishUpdate(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, apk, "")
        assertFalse(UpdateChecker.check(prefs).updateAvailable)
    }

    @Test
    fun refusedSignatureGivesServerMessage() {
        prefs.deviceSecret = "other"
        val e = assertThrows(ApiException::class.java) { UpdateChecker.check(prefs) }
        assertEquals("Неверная подпись запроса", e.message)
        assertEquals(401, e.status)
    }
}
