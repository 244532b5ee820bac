package ru.zenrovia.clouddrive.enroll

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.security.SecurePrefs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceEnrollClientTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = SecurePrefs.create(ctx)
    private val requests = mutableListOf<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v1/devices/enroll") { ex ->
            val req = JSONObject(ex.requestBody.readBytes().decodeToString()).also { requests += it }
            val (code, body) = when {
                req.optString("enrollment_key") != "ek_good" ->
                    400 to """{"error":"Ключ привязки недействителен","code":"invalid_key"}"""
                !req.has("mfa_code") ->
                    200 to """{"status":"mfa_required","challenge_id":"ch1","message":"Введите код 2FA"}"""
                req.optString("mfa_code") == "123456" && req.optString("challenge_id") == "ch1" ->
                    200 to """{"ok":true,"status":"enrolled","device_token":"dt","device_secret":"ds"}"""
                else -> 400 to """{"error":"Неверный код 2FA","code":"invalid_mfa"}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun keyThenTwoFactorStoresCredentials() {
        val first = DeviceEnrollClient.enroll(prefs, ctx, "ek_good@$origin")
        assertEquals(EnrollResult("mfa_required", "ch1", "Введите код 2FA"), first)
        assertFalse(prefs.isEnrolled)
        assertEquals(prefs.installId, requests[0].getString("install_id"))
        assertEquals("android", requests[0].getString("platform"))

        val done = DeviceEnrollClient.enroll(prefs, ctx, "ek_good@$origin/", "123456", first.challengeId)
        assertEquals("enrolled", done.status)
        assertTrue(prefs.isEnrolled)
        assertEquals(origin, prefs.serverUrl)
        assertEquals("dt", prefs.deviceToken)
        assertEquals("ds", prefs.deviceSecret)
    }

    @Test
    fun refusalThrowsServerMessageAndKeyWithoutServerFails() {
        val e = assertThrows(ApiException::class.java) { DeviceEnrollClient.enroll(prefs, ctx, "ek_bad@$origin") }
        assertEquals("Ключ привязки недействителен", e.message)
        assertEquals("invalid_key", e.code)
        assertFalse(prefs.isEnrolled)
        val noServer = assertThrows(ApiException::class.java) { DeviceEnrollClient.enroll(prefs, ctx, "ek_good") }
        assertEquals("Не задан URL сервера", noServer.message)
        // A key without a server goes to the stored one.
        prefs.serverUrl = origin
        assertEquals("mfa_required", DeviceEnrollClient.enroll(prefs, ctx, "ek_good").status)
    }
}
