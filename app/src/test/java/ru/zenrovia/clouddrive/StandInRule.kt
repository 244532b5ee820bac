package ru.zenrovia.clouddrive

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.stubs.StandInServer

/**
 * The test host of the API jobs: the server stand-in started in-process on a free port and, unless [enrolled] is
 * false, this install enrolled on it in SecurePrefs (server URL, device token and secret) as enrollment leaves it.
 */
class StandInRule(private val enrolled: Boolean = true) : ExternalResource() {
    lateinit var server: StandInServer
    lateinit var prefs: SecurePrefs
    private var providerReady = false
    val store get() = server.store
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        JvmHttpPatch.allow()
        // The host's part: an active Wi-Fi network with internet, which NetworkPolicy asks for before transfers.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server = StandInServer.start()
        prefs = SecurePrefs.create(context)
        if (enrolled) {
            val device = store.addDevice(prefs.installId)
            prefs.serverUrl = server.url
            prefs.deviceToken = device.token
            prefs.deviceSecret = device.secret
        }
    }

    override fun after() {
        // Runs what closing the screens posted: a dispatch left on the main looper when Robolectric clears it
        // leaves Compose's UI dispatcher waiting for good, and every later Compose test of the JVM never idles.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** A content:// Uri of the app's FileProvider for a file holding [bytes]. */
    fun contentUri(name: String, bytes: ByteArray): Uri {
        if (!providerReady) {
            // As the manifest declares it (grantUriPermissions, file_paths meta-data).
            val info = context.packageManager.getProviderInfo(ComponentName(context, FileProvider::class.java), PackageManager.GET_META_DATA)
            Robolectric.buildContentProvider(FileProvider::class.java).create(info)
            providerReady = true
        }
        val file = File(context.cacheDir, "share-import/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(context, AUTHORITY, file)
    }

    private companion object {
        const val AUTHORITY = "ru.zenrovia.clouddrive.fileprovider"
    }
}
