/*
 * Checks DeviceEnrollClient.enroll against the server run by StandInRule, which here starts with
 * no enrolled device. The enrollment string is the key, then @, then the server origin, or the key
 * alone when prefs already hold a server URL. A success stores the device token, secret and server
 * URL in prefs. A two-factor key first answers mfa_required with a challenge id, and the call is
 * then repeated with the code and that id.
 */
package ru.zenrovia.clouddrive.enroll

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.StandInRule
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.api.MeApiClient

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceEnrollClientTest {
    @get:Rule val host = StandInRule(enrolled = false)
    private val prefs get() = host.prefs
    private val ctx get() = host.context
    private val origin get() = host.server.url

    @Test
    fun keyEnrollsAndTwoFactorKeyAsksForTheCode() {
        val (key, _) = host.store.createEnrollmentKey(mfa = false)
        // The trailing slash after the origin is dropped, so serverUrl equals origin.
        assertEquals("enrolled", DeviceEnrollClient.enroll(prefs, ctx, "$key@$origin/").status)
        assertTrue(prefs.isEnrolled)
        assertEquals(origin, prefs.serverUrl)
        // The server's device record, keyed by the stored token, holds the same secret, the
        // install id and the platform android.
        val device = host.store.devices.getValue(prefs.deviceToken!!)
        assertEquals(device.secret, prefs.deviceSecret)
        assertEquals(prefs.installId to "android", device.installId to device.info["platform"])
        // The stored credentials sign requests the server takes.
        assertEquals("owner@clouddrive.test", MeApiClient.fetchProfile(prefs).email)

        // With the credentials cleared, the next enrollment starts from an unenrolled state.
        prefs.clearDeviceCredentials()
        val (mfaKey, code) = host.store.createEnrollmentKey(mfa = true)
        val first = DeviceEnrollClient.enroll(prefs, ctx, "$mfaKey@$origin")
        assertEquals("mfa_required" to "Введите код 2FA", first.status to first.message)
        assertFalse(prefs.isEnrolled)
        // A wrong code with the right challenge id is refused with invalid_mfa. The correct code
        // with the same id then enrolls.
        val wrong = assertThrows(ApiException::class.java) {
            DeviceEnrollClient.enroll(prefs, ctx, "$mfaKey@$origin", "000000", first.challengeId)
        }
        assertEquals("Неверный код 2FA" to "invalid_mfa", wrong.message to wrong.code)
        assertEquals("enrolled", DeviceEnrollClient.enroll(prefs, ctx, "$mfaKey@$origin", code, first.challengeId).status)
        assertTrue(prefs.isEnrolled)
    }

    @Test
    fun refusalThrowsServerMessageAndKeyWithoutServerFails() {
        // An unknown key is refused with invalid_key, and prefs stay unenrolled.
        val e = assertThrows(ApiException::class.java) { DeviceEnrollClient.enroll(prefs, ctx, "ek_bad@$origin") }
        assertEquals("Ключ привязки недействителен или уже использован", e.message)
        assertEquals("invalid_key", e.code)
        assertFalse(prefs.isEnrolled)
        val (key, _) = host.store.createEnrollmentKey(mfa = true)
        // A key alone fails while no server URL is stored.
        val noServer = assertThrows(ApiException::class.java) { DeviceEnrollClient.enroll(prefs, ctx, key) }
        assertEquals("Не задан URL сервера", noServer.message)
        // A key without a server goes to the stored one.
        prefs.serverUrl = origin
        // With the stored server URL the bare key reaches the server, and its two-factor key
        // answers mfa_required.
        assertEquals("mfa_required", DeviceEnrollClient.enroll(prefs, ctx, key).status)
    }
}
