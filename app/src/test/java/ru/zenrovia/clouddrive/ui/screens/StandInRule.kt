package ru.zenrovia.clouddrive.ui.screens

import androidx.test.core.app.ApplicationProvider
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
        UploadIssuesStore.markStatus(UploadIssuesStore.openIssues().map { it.id }, "dropped")
    }

    override fun after() = server.stop()
}
