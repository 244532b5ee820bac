package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.os.Looper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import org.junit.rules.ExternalResource
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.stubs.StandInServer
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

/** The stand-in started in-process and the app's prefs enrolled against it (or not, [enroll] = false). */
class StandInRule(private val enroll: Boolean = true) : ExternalResource() {
    lateinit var server: StandInServer
    lateinit var prefs: SecurePrefs
    val store get() = server.store

    override fun before() {
        server = StandInServer.start(0)
        prefs = SecurePrefs.create(ApplicationProvider.getApplicationContext())
        if (enroll) {
            val device = store.addDevice(prefs.installId)
            prefs.serverUrl = server.url
            prefs.deviceToken = device.token
            prefs.deviceSecret = device.secret
        }
        online(true)
        UploadIssuesStore.markStatus(UploadIssuesStore.openIssues().map { it.id }, "dropped")
    }

    override fun after() = server.stop()

    /** Wi‑Fi with internet as a device has it, or no network at all. */
    fun online(on: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}

/**
 * Waits for [cond], idling the main looper between checks: the screens' coroutines resume on the
 * main dispatcher, whose looper Robolectric runs only when idled.
 */
fun ComposeContentTestRule.until(timeoutMs: Long = 60_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms:\n" + onAllNodes(isRoot()).printToString() }
        Thread.sleep(20)
    }
}

fun ComposeContentTestRule.untilText(text: String, substring: Boolean = false) =
    until { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
