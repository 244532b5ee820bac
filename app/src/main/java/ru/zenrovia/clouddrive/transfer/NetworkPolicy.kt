package ru.zenrovia.clouddrive.transfer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.security.SecurePrefs
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Политика сетей для передачи: решает, можно ли выгружать сейчас,
 * и умеет ждать появления разрешённой сети.
 *
 * - Без интернета (или без признаков рабочей сети) — блокировка.
 * - Если «только Wi‑Fi» выключено — пускается любая рабочая сеть.
 * - Иначе пускается только безлимитный Wi‑Fi/Ethernet.
 */
object NetworkPolicy {

    /**
     * These codes drive phaseLabel and detailFor; CODE_NO_NETWORK and any unknown code fall to the
     * generic "paused" branch.
     */
    const val CODE_WIFI_REQUIRED = "wifi_required"
    const val CODE_METERED       = "metered"
    const val CODE_NO_NETWORK    = "no_network"

    sealed class Verdict {
        data object Allowed : Verdict()
        data class Blocked(val code: String, val detail: String) : Verdict()
    }

    /** Метка фазы по коду блокировки. */
    fun phaseLabel(code: String): String = when (code) {
        CODE_WIFI_REQUIRED -> "paused_wifi"
        CODE_METERED       -> "paused_metered"
        else               -> "paused"
    }

    /** Понятное описание причины паузы. */
    fun detailFor(code: String): String = when (code) {
        CODE_WIFI_REQUIRED -> "Ожидание Wi‑Fi"
        CODE_METERED       -> "Лимитная сеть — пауза"
        else               -> "Нет сети — пауза"
    }

    fun evaluate(context: Context, prefs: SecurePrefs): Verdict {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Verdict.Blocked(CODE_NO_NETWORK, "Нет доступа к ConnectivityManager")
        val network = cm.activeNetwork
            ?: return Verdict.Blocked(CODE_NO_NETWORK, "Нет сети")
        val caps = cm.getNetworkCapabilities(network)
            ?: return Verdict.Blocked(CODE_NO_NETWORK, "Нет сети")
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return Verdict.Blocked(CODE_NO_NETWORK, "Нет сети")
        }

        // An unvalidated network still passes if it is Wi‑Fi, cellular or Ethernet; only other
        // transports need system validation.
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val cell = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

        // Сеть считается рабочей, если она проверена системой или это Wi‑Fi/сотовая/Ethernet.
        if (!validated && !wifi && !cell && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return Verdict.Blocked(CODE_NO_NETWORK, "Нет сети")
        }

        // With Wi‑Fi-only off, metered cellular is allowed too.
        if (!prefs.autoSyncWifiOnly) return Verdict.Allowed
        // «Только Wi‑Fi»: пускаем лишь безлимитный Wi‑Fi или Ethernet.
        val unmetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val onUnlimited = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        // Metering wins over transport: a metered Wi‑Fi gets CODE_METERED, while unmetered
        // cellular gets CODE_WIFI_REQUIRED.
        return when {
            unmetered && onUnlimited -> Verdict.Allowed
            !unmetered -> Verdict.Blocked(
                CODE_METERED, "Лимитное подключение — выгрузка приостановлена"
            )
            else -> Verdict.Blocked(CODE_WIFI_REQUIRED, "Ожидание Wi‑Fi")
        }
    }

    fun isAllowed(context: Context, prefs: SecurePrefs): Boolean =
        evaluate(context, prefs) is Verdict.Allowed

    /**
     * Ждёт, пока политика не начнёт пускать сеть. Между проверками —
     * [ConnectivityManager.registerNetworkCallback]: сразу реагируем на смену сети,
     * а опрос — лишь страховка. [onWaiting] вызывается при каждой паузе с кодом
     * и описанием причины. Возвращает false, если за [maxWaitMs] сеть так и не
     * появилась или ожидание отменено.
     */
    fun awaitAllowed(
        context: Context,
        prefs: SecurePrefs,
        onWaiting: ((code: String, detail: String) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
        maxWaitMs: Long = Long.MAX_VALUE,
    ): Boolean {
        // This holds the start time, not the end; the deadline is start plus maxWaitMs.
        val deadline = System.nanoTime()
        while (!isCancelled()) {
            when (val v = evaluate(context, prefs)) {
                Verdict.Allowed -> return true
                is Verdict.Blocked -> {
                    onWaiting?.invoke(v.code, v.detail)
                    // Elapsed time is measured with nanoTime from the start, so with the default
                    // Long.MAX_VALUE the remainder only shrinks and never overflows. Example:
                    // maxWaitMs 40_000 with 30 s gone leaves 10_000.
                    val remaining = maxWaitMs - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - deadline)
                    if (remaining <= 0) return false
                    // Each wait is capped at 15 s, so cancellation and the deadline are rechecked
                    // at least that often, and onWaiting fires again each round.
                    waitForNetworkChange(context, minOf(remaining, 15_000L))
                }
            }
        }
        return false
    }

    /**
     * Гейт в начале пачки: если передача запрещена — сообщает фазу паузы через
     * [onPhase] и блокируется до появления разрешённой сети. Если ожидание
     * отменено или не удалось — бросает [ApiException] ("cancelled"). Когда сеть
     * появилась — сообщает фазу "uploading" и возвращается.
     */
    fun ensureAllowedOrThrow(
        context: Context,
        prefs: SecurePrefs,
        onPhase: ((String) -> Unit)?,
        isCancelled: () -> Boolean = { false },
    ) {
        when (val v = evaluate(context, prefs)) {
            Verdict.Allowed -> return
            is Verdict.Blocked -> {
                val phase = phaseLabel(v.code)
                onPhase?.invoke(phase)                                  // фаза паузы сразу
                val ok = awaitAllowed(
                    context, prefs,
                    onWaiting = { code, _ -> onPhase?.invoke(phaseLabel(code)) },
                    isCancelled = isCancelled,
                )
                // Cancellation is checked again after a successful wait, so a job cancelled just
                // as the network came back still throws instead of uploading.
                if (!ok || isCancelled()) {
                    throw ApiException("Выгрузка отменена", 0, "cancelled")
                }
                onPhase?.invoke("uploading")
            }
        }
    }

    /**
     * Распознаёт сетевую/транспортную ошибку по цепочке причин: [IOException] без
     * признаков TLS/cleartext, а также [ApiException] со статусом 0/502/503/504
     * или с сетевым текстом в сообщении.
     */
    fun isTransportError(err: Throwable?): Boolean {
        var cur: Throwable? = err
        while (cur != null) {
            if (cur is UnknownHostException || cur is SocketTimeoutException || cur is SocketException || cur is IOException) {
                val msg = cur.message.orEmpty().lowercase()
                // IO errors mentioning TLS, certificates, trust or cleartext are not counted as
                // transport errors; the cause chain is still walked further.
                if ("cleartext" in msg || "certificate" in msg || "ssl" in msg || "trust" in msg) {
                    // не транспорт
                } else return true
            }
            if (cur is ApiException) {
                // A cancelled transfer also has status 0; it is not a transport error, so it stops.
                if (cur.code == "cancelled") return false
                if (cur.status == 0 || cur.status == 502 || cur.status == 503 || cur.status == 504) return true
                val m = cur.message.orEmpty().lowercase()
                if (listOf("сеть", "network", "unreachable", "timed out", "timeout",
                        "connection", "unable to resolve").any { it in m }) return true
            }
            // The walk stops when cause is null; Throwable.cause returns null when the cause is
            // the exception itself.
            cur = cur.cause
        }
        return false
    }

    /**
     * Ждёт изменения сетевого состояния. [timeoutMs] — страховка на случай
     * пропущенного колбэка. При ошибке регистрации колбэка — короткий sleep.
     */
    private fun waitForNetworkChange(context: Context, timeoutMs: Long) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            Thread.sleep(minOf(timeoutMs, 2_000L))
            return
        }
        val latch = CountDownLatch(1)
        val fired = AtomicBoolean(false)
        val cb = object : ConnectivityManager.NetworkCallback() {
            // The flag makes sure only the first callback counts the latch down, so later
            // callbacks after release change nothing.
            override fun onAvailable(network: Network) { if (fired.compareAndSet(false, true)) latch.countDown() }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                if (fired.compareAndSet(false, true)) latch.countDown()
            }
            override fun onLost(network: Network) { if (fired.compareAndSet(false, true)) latch.countDown() }
        }
        try {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, cb)
            // Any of the three callbacks ends the wait, but it lasts at least 500 ms even if the
            // remainder is smaller.
            latch.await(maxOf(timeoutMs, 500L), TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            // If registering the callback fails, this falls back to plain polling, sleeping at
            // most 2 s.
            Thread.sleep(minOf(timeoutMs, 2_000L))
        } finally {
            // This runs even when registration failed, so an unregister error is swallowed and
            // cannot hide the original path.
            runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }
}
