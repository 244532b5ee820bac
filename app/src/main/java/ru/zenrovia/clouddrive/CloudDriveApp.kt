/*
 * Builds the process-wide secure preferences at startup, then calls the update, sync and
 * network-resume setup helpers in order.
 */
package ru.zenrovia.clouddrive

import android.app.Application
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.NetworkResumeMonitor
import ru.zenrovia.clouddrive.sync.SyncScheduler
import ru.zenrovia.clouddrive.update.UpdateChecker
import ru.zenrovia.clouddrive.util.AppLog

open class CloudDriveApp : Application() {
    lateinit var securePrefs: SecurePrefs
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first because securePrefs is lateinit and MainActivity reads it, so any read
        // before this line throws.
        securePrefs = SecurePrefs.create(this)
        UpdateChecker.ensureChannel(this)
        UpdateChecker.scheduleDaily(this)
        SyncScheduler.ensureScheduled(this)
        NetworkResumeMonitor.ensureRegistered(this)
        AppLog.i("CloudDrive Android 0.5.0-alpha.19 запущен")
    }
}
