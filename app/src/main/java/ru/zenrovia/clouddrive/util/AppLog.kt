/*
 * Thin wrappers that pass a message, plus an optional Throwable for w and e, straight to the
 * matching Log call.
 */
package ru.zenrovia.clouddrive.util

import android.util.Log

/** Журнал приложения поверх android.util.Log под одним тегом. */
object AppLog {
    private const val TAG = "CloudDrive"

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
    }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
    }
}
