package ru.zenrovia.clouddrive.update

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transport.RequestSigner

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = SecurePrefs.create(app)
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private var served = apk
    private lateinit var server: HttpServer

    @Before
    fun start() {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v1/me/app/update") { ex ->
            val h = ex.requestHeaders
            val path = ex.requestURI.path
            val ok = h.getFirst("X-Signature") == RequestSigner.signature(
                "sec", ex.requestMethod, path, h.getFirst("X-Timestamp").toLong(), h.getFirst("X-Content-SHA256"),
            )
            val body = when {
                !ok -> """{"error":"Неверная подпись запроса","code":"bad_signature"}""".toByteArray()
                path.endsWith("/artifact") -> served
                else -> JSONObject().put("latest", "0.5.0-alpha.20").put("version_code", 50020)
                    .put("artifact_url", "/api/v1/me/app/update/artifact").put("sha256", sha)
                    .put("size_bytes", apk.size).put("changelog", "Исправления").toString().toByteArray()
            }
            ex.sendResponseHeaders(if (ok) 200 else 401, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        prefs.serverUrl = "http://127.0.0.1:${server.address.port}"
        prefs.deviceToken = "tok"
        prefs.deviceSecret = "sec"
    }

    @After
    fun stop() = server.stop(0)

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
        val progress = mutableListOf<Int>()
        val file = UpdateChecker.downloadAndVerify(app, m) { progress += it }
        assertArrayEquals(apk, file.readBytes())
        assertEquals(100, progress.last())

        served = apk.copyOf().also { it[0] = 9 }
        assertThrows(ApiException::class.java) { UpdateChecker.downloadAndVerify(app, m) {} }
        assertFalse(file.exists())
    }

    @Test
    fun refusedSignatureGivesServerMessage() {
        prefs.deviceSecret = "other"
        val e = assertThrows(ApiException::class.java) { UpdateChecker.check(prefs) }
        assertEquals("Неверная подпись запроса", e.message)
        assertEquals(401, e.status)
    }
}
