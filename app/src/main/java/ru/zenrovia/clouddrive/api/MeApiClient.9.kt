package ru.zenrovia.clouddrive.api

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transport.RequestSigner

class MeApiClient {
    private data class UriMeta(val name: String, val size: Long, val mime: String?, val lastModified: Long = 0L)

    /**
     * A missing or null "id" gives null. A missing "inherit" defaults to true.
     */
    private fun parseAclGrant(o: JSONObject): AclGrant = AclGrant(
        id = if (o.isNull("id")) null else o.optInt("id"),
        resourceType = jsonString(o, "resource_type"),
        resourceId = jsonIntOrNull(o, "resource_id"),
        resourceName = jsonString(o, "resource_name"),
        resourceOwnerUserId = jsonIntOrNull(o, "resource_owner_user_id"),
        granteeUserId = o.optInt("grantee_user_id"),
        granteeEmail = jsonString(o, "grantee_email"),
        role = o.optString("role"),
        inherit = o.optBoolean("inherit", true),
        grantedBy = jsonIntOrNull(o, "granted_by"),
        createdAt = jsonString(o, "created_at"),
        updatedAt = jsonString(o, "updated_at"),
    )

    // ==================================================================
    // HTTP (подписанные запросы)
    // ==================================================================

    private fun requestJson(
        prefs: SecurePrefs,
        method: String, pathWithQuery: String, body: JSONObject?,
    ): JSONObject {
        /**
         * With no JSON body an empty array is still signed, and for methods other than GET/HEAD it
         * is written as a zero-length body.
         */
        val bodyBytes = body?.toString()?.toByteArray()
            ?: ByteArray(0)
        val conn = openSigned(
            prefs, method, pathWithQuery, bodyBytes,
            contentType = if (body != null) "application/json" else null,
        )
        try {
            val code = conn.responseCode; val text = readBody(conn)
            if (code !in 200..299) throw apiException(text, code)
            // An empty or blank 2xx body is parsed as an empty object.
            val json = JSONObject(text.ifBlank { "{}" })
            // A 2xx response whose JSON has "ok": false still counts as a failure. A missing "ok"
            // counts as success.
            if (json.has("ok") && !json.optBoolean("ok", true)) throw apiException(json.toString(), code)
            return json
        } finally { conn.disconnect() }
    }

    /** Запрос с сырым телом (multipart/поток) и увеличенным таймаутом чтения. */
    private fun requestRaw(
        prefs: SecurePrefs,
        method: String,
        path: String,
        body: ByteArray,
        contentType: String?,
        timeoutMs: Int = 120_000,
    ): JSONObject {
        val conn = openSigned(prefs, method, path, body, contentType, timeoutMs)
        try {
            val code = conn.responseCode; val text = readBody(conn)
            if (code !in 200..299) throw apiException(text, code)
            val json = JSONObject(text.ifBlank { "{}" })
            if (json.has("ok") && !json.optBoolean("ok", true)) throw apiException(json.toString(), code)
            return json
        } finally { conn.disconnect() }
    }

    /** Открывает подписанное соединение; тело пишется для всех методов, кроме GET/HEAD. */
    private fun openSigned(
        prefs: SecurePrefs,
        method: String,
        pathWithQuery: String,
        body: ByteArray,
        contentType: String?,
        timeoutMs: Int = 60_000,
    ): HttpURLConnection {
        val base = prefs.serverUrl.trimEnd('/')
        if (base.isBlank()) throw ApiException("Не задан URL сервера")
        val token = prefs.deviceToken
        val secret = prefs.deviceSecret
        if (token.isNullOrBlank() || secret.isNullOrBlank()) {
            throw ApiException("Устройство не привязано")
        }
        val path = pathWithQuery.substringBefore('?')
        val url = URL(base + pathWithQuery)
        // Содержимое файлов, превью, миниатюры, производные и аватар отдаются
        // не как JSON, поэтому для них Accept — ACCEPT_ANY.
        val accept = if (method.equals("GET", true) &&
            (pathWithQuery.contains("/content") || pathWithQuery.contains("/preview") ||
                pathWithQuery.contains("/thumb") || pathWithQuery.contains("/derivative") ||
                pathWithQuery.endsWith("/avatar"))) ACCEPT_ANY
            else "application/json"
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method.uppercase()
        conn.setRequestProperty("Accept", accept)
        if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
        conn.connectTimeout = 30_000
        // Connect timeout stays 30 s. The read timeout is 60 s by default, or 120 s for raw
        // requests.
        conn.readTimeout = timeoutMs
        conn.doInput = true
        // GET/HEAD не имеют тела — иначе HttpURLConnection превратит GET в POST.
        // Для остальных методов тело пишется даже нулевой длины.
        val bodyless = method.uppercase() == "GET" || method.uppercase() == "HEAD"
        if (!bodyless) conn.doOutput = true
        // Headers must be set before the body is written, so signing comes first. The signature
        // covers the path without its query string and exactly the bytes written below.
        RequestSigner.sign(method, path, body, token, secret, prefs.installId)
            .forEach { (k, v) -> conn.setRequestProperty(k, v) }
        if (conn.doOutput) conn.outputStream.use { it.write(body) }
        return conn
    }

    private fun readBody(conn: HttpURLConnection): String {
        // The error stream can be null for a non-2xx response with no body, so the normal stream
        // is tried next; a null stream yields an empty string.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    private fun parseError(text: String, code: Int): String =
        apiException(text, code).message ?: "HTTP $code"

    /**
     * Message precedence is "error", then "message", then the raw text, then "HTTP <code>". A body
     * that is not a JSON object falls back to the raw text.
     */
    private fun apiException(text: String, code: Int): ApiException = runCatching {
        val j = JSONObject(text)
        val msg = j.optString("error").ifBlank { j.optString("message") }.ifBlank { text.ifBlank { "HTTP $code" } }
        val errCode = j.optString("code").ifBlank { j.optString("error_code") }.ifBlank { null }
        ApiException(msg, code, errCode, j.optJSONObject("existing"),
            j.optJSONArray("content_twins"), j.optString("content_sha256").ifBlank { null })
    }.getOrElse { ApiException(text.ifBlank { "HTTP $code" }, code) }

    private companion object {
        // Accept для ответов с двоичным содержимым.
        private val ACCEPT_ANY = "*/*"
    }
}
