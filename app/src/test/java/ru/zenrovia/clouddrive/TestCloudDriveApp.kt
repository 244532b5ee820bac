package ru.zenrovia.clouddrive

import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The host's part under Robolectric, which starts no manifest providers: WorkManager is set up
 * here (synchronous, test driver) before the real onCreate schedules work.
 */
class TestCloudDriveApp : CloudDriveApp() {
    override fun onCreate() {
        val config = Configuration.Builder()
            .setMinimumLoggingLevel(Log.DEBUG)
            .setExecutor(SynchronousExecutor())
            .build()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, config)
        super.onCreate()
    }
}
