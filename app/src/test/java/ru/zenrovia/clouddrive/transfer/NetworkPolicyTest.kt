/*
 * Checks NetworkPolicy in two parts. evaluate turns the active network's capabilities and the
 * Wi-Fi-only setting into a Verdict, and isTransportError decides whether a failure counts as a
 * network problem. network() rewrites the capabilities of the current active network through
 * Robolectric shadows. code() reduces a Verdict to its Blocked code, or to the word allowed, so
 * results compare as strings.
 */
package ru.zenrovia.clouddrive.transfer

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.NetworkPolicy.Verdict

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkPolicyTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    private val prefs = SecurePrefs.create(ctx)

    private fun network(transport: Int, unmetered: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun code(v: Verdict) = (v as? Verdict.Blocked)?.code ?: "allowed"

    @Test
    fun wifiOnlyAdmitsOnlyUnmeteredWifi() {
        // Without Wi-Fi-only, metered cellular is allowed. With it, metered gives CODE_METERED,
        // unmetered cellular still gives CODE_WIFI_REQUIRED, and only unmetered Wi-Fi passes. Once
        // the default network is inactive, the result is CODE_NO_NETWORK.
        network(NetworkCapabilities.TRANSPORT_CELLULAR, unmetered = false)
        assertEquals("allowed", code(NetworkPolicy.evaluate(ctx, prefs)))
        prefs.autoSyncWifiOnly = true
        assertEquals(NetworkPolicy.CODE_METERED, code(NetworkPolicy.evaluate(ctx, prefs)))
        network(NetworkCapabilities.TRANSPORT_CELLULAR, unmetered = true)
        assertEquals(NetworkPolicy.CODE_WIFI_REQUIRED, code(NetworkPolicy.evaluate(ctx, prefs)))
        network(NetworkCapabilities.TRANSPORT_WIFI, unmetered = true)
        assertEquals("allowed", code(NetworkPolicy.evaluate(ctx, prefs)))
        shadowOf(cm).setDefaultNetworkActive(false)
        assertEquals(NetworkPolicy.CODE_NO_NETWORK, code(NetworkPolicy.evaluate(ctx, prefs)))
    }

    @Test
    fun transportErrorsFoundAlongTheCauseChain() {
        // The cause chain is walked: a wrapped timeout or IOException counts, as does HTTP 502,
        // while a TLS handshake failure and a 403 do not.
        assertTrue(NetworkPolicy.isTransportError(RuntimeException("wrap", SocketTimeoutException("read timed out"))))
        assertTrue(NetworkPolicy.isTransportError(ApiException("Bad gateway", 502)))
        assertFalse(NetworkPolicy.isTransportError(SSLHandshakeException("certificate rejected")))
        assertFalse(NetworkPolicy.isTransportError(ApiException("Нет прав", 403)))
        assertTrue(NetworkPolicy.isTransportError(IllegalStateException("x", IOException("reset"))))
    }
}
