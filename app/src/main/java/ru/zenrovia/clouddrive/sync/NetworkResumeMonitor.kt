package ru.zenrovia.clouddrive.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.atomic.AtomicBoolean
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.util.AppLog

/**
 * Следит за возвращением сети: операции в паузе сети (WAITING_NETWORK) снова становятся
 * PENDING, и синхронизация запускается сразу, не дожидаясь периодического запуска.
 */
object NetworkResumeMonitor {
    private val registered = AtomicBoolean(false)

    /** Регистрирует колбэк один раз на процесс; повторные вызовы ничего не делают. */
    fun ensureRegistered(context: Context) {
        if (!registered.compareAndSet(false, true)) return
        val app = context.applicationContext
        val cm = app.getSystemService(ConnectivityManager::class.java)
        if (cm == null) {
            registered.set(false)
            return
        }
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onNetworkAvailable(app)
                }
            })
        } catch (e: Exception) {
            registered.set(false)
            AppLog.w("NetworkResumeMonitor: колбэк сети не зарегистрирован", e)
        }
    }

    private fun onNetworkAvailable(context: Context) {
        val promoted = OfflineQueue.promoteWaitingNetwork(SecurePrefs.create(context))
        if (promoted > 0) {
            AppLog.i("Сеть доступна — продолжение: $promoted оп.")
            SyncScheduler.kickNow(context)
        }
    }
}
