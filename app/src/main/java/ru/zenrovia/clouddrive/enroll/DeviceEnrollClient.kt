package ru.zenrovia.clouddrive.enroll

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.ApiException
import ru.zenrovia.clouddrive.device.DeviceFingerprint
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.util.AppLog

/**
 * Ответ привязки: status "enrolled" или "mfa_required" (тогда [challengeId] и [message] для
 * шага 2FA).
 */
data class EnrollResult(val status: String, val challengeId: String?, val message: String?)

/**
 * Привязка устройства по ключу из веб-кабинета. Ключ компактный: `<ключ>@<origin сервера>`;
 * без '@' берётся уже сохранённый адрес сервера. Запрос не подписан — секрета ещё нет.
 */
object DeviceEnrollClient {
    private const val ENROLL_PATH = "/api/v1/devices/enroll"

    /**
     * Блокирующий вызов. При "enrolled" сохраняет адрес сервера, токен и секрет устройства до
     * возврата. Любой отказ сервера бросает [ApiException] с его сообщением.
     */
    fun enroll(
        prefs: SecurePrefs,
        context: Context,
        enrollmentKey: String,
        mfaCode: String? = null,
        challengeId: String? = null,
    ): EnrollResult {
        val compact = enrollmentKey.trim()
        val key = compact.substringBefore('@')
        val origin = (if ('@' in compact) compact.substringAfter('@') else prefs.serverUrl).trim().trimEnd('/')
        if (origin.isBlank()) throw ApiException("Не задан URL сервера")

        val body = JSONObject().put("enrollment_key", key)
        DeviceFingerprint.collect(context, prefs.installId).forEach { (k, v) -> body.put(k, v) }
        if (!mfaCode.isNullOrBlank()) body.put("mfa_code", mfaCode.trim())
        if (!challengeId.isNullOrBlank()) body.put("challenge_id", challengeId)

        val conn = URL(origin + ENROLL_PATH).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 30_000
            conn.readTimeout = 60_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            val error = json.optString("error").ifBlank { null }
            if (code !in 200..299 || error != null) {
                throw ApiException(error ?: text.ifBlank { "HTTP $code" }, code, json.optString("code").ifBlank { null })
            }
            val status = json.optString("status")
            val message = json.optString("message").ifBlank { null }
            return when (status) {
                "mfa_required" -> EnrollResult(status, json.optString("challenge_id").ifBlank { null }, message)
                "enrolled" -> {
                    val token = json.optString("device_token")
                    val secret = json.optString("device_secret")
                    if (token.isBlank() || secret.isBlank()) {
                        throw ApiException("Сервер не выдал учётные данные устройства", code)
                    }
                    prefs.serverUrl = origin
                    prefs.deviceToken = token
                    prefs.deviceSecret = secret
                    AppLog.i("Устройство привязано к $origin")
                    EnrollResult(status, null, message)
                }
                else -> throw ApiException(message ?: "Неожиданный ответ сервера: ${status.ifBlank { "—" }}", code)
            }
        } finally {
            conn.disconnect()
        }
    }
}
