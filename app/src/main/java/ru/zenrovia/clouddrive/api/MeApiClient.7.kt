package ru.zenrovia.clouddrive.api

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.TransferGovernor
import ru.zenrovia.clouddrive.util.AppLog

class MeApiClient {

    /** Полное скачивание файла в [dest]; [onProgress] 0..100; отмена через [isCancelled]. */
    private fun downloadFileFull(
        prefs: SecurePrefs,
        path: String,
        fileId: Int,
        dest: File,
        onProgress: ((Int) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ): File {
        val conn = openSigned(prefs, "GET", path, ByteArray(0), null, timeoutMs = 300_000)
        try {
            val code = conn.responseCode
            // An error status throws with the response body before anything is written to dest.
            if (code !in 200..299) throw apiException(readBody(conn), code)
            // A length of zero or less (for example -1 when unknown) becomes null. This disables
            // percentage progress and rules out division by zero.
            val total = conn.contentLengthLong.takeIf { it > 0 }
            var done = 0L
            conn.inputStream.buffered().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(TransferGovernor.ioChunkBytes)
                    while (true) {
                        // Cancellation is checked before every read, so it takes effect within one
                        // chunk. The partial file is deleted so no truncated copy is left behind,
                        // and a failed delete is ignored.
                        if (isCancelled()) {
                            runCatching { dest.delete() }
                            throw ApiException("Скачивание отменено")
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only when the length is known. Example: 512 of 2048
                        // bytes gives 25. The Long math avoids overflow on large files, and the
                        // cap keeps the value at 100 if the server sends more than it declared.
                        if (total != null) onProgress?.invoke((done * 100 / total).toInt().coerceAtMost(100))
                    }
                }
            }
            // This always ends at 100, even when the length was unknown and no intermediate
            // progress was sent.
            onProgress?.invoke(100)
            AppLog.i("Скачивание file_id=$fileId завершено ($done байт)")
            return dest
        } finally {
            // The connection is released on success, on error and on cancellation.
            conn.disconnect()
        }
    }

    // --- профиль, превью, уведомления ---

    fun fetchProfile(prefs: SecurePrefs): UserProfile {
        val root = requestJson(prefs, "GET", "/api/v1/me/profile", null)
        // The response may wrap the profile in "data" and "user" or return it flat, so each level
        // falls back to its parent.
        val data = root.optJSONObject("data") ?: root
        val user = data.optJSONObject("user") ?: data
        return parseUserProfile(user)
    }

    /** Сводка хранилища: суммарно и по типам. */
    fun fetchUserStorageBreakdown(prefs: SecurePrefs): StorageBreakdown {
        val root = requestJson(prefs, "GET", "/api/v1/me/quota/breakdown", null)
        val data = root.optJSONObject("data") ?: root
        val arr = data.optJSONArray("by_type")
        val rows = mutableListOf<StorageBreakdownRow>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped instead of failing the whole breakdown.
                val o = arr.optJSONObject(i) ?: continue
                rows.add(
                    StorageBreakdownRow(
                        type = o.optString("type"),
                        label = o.optString("label"),
                        fileCount = o.optLong("file_count"),
                        logicalBytes = o.optLong("logical_bytes"),
                        physicalBytes = o.optLong("physical_bytes"),
                        savedBytes = o.optLong("saved_bytes"),
                        savedPct = o.optDouble("saved_pct"),
                    ),
                )
            }
        }
        return StorageBreakdown(
            userId = data.optInt("user_id"),
            quotaBytes = data.optLong("quota_bytes"),
            logicalBytes = data.optLong("logical_bytes"),
            physicalBytes = data.optLong("physical_bytes"),
            savedBytes = data.optLong("saved_bytes"),
            savedPct = data.optDouble("saved_pct"),
            byType = rows,
        )
    }

    fun updateProfile(prefs: SecurePrefs, displayName: String): UserProfile {
        val root = requestJson(
            prefs,
            "PATCH",
            "/api/v1/me/profile",
            JSONObject().put("display_name", displayName.trim()),
        )
        val data = root.optJSONObject("data") ?: root
        val user = data.optJSONObject("user") ?: data
        return parseUserProfile(user)
    }

    fun fetchAvatarBytes(prefs: SecurePrefs): ByteArray {
        val conn = openSigned(prefs, "GET", "/api/v1/me/avatar", ByteArray(0), null, timeoutMs = 60_000)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw apiException(readBody(conn), code)
            // The whole avatar body is held in memory.
            return conn.inputStream.buffered().use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    fun uploadAvatar(prefs: SecurePrefs, bytes: ByteArray, mimeType: String): UserProfile {
        val ct = when {
            // Only the base type is compared, so "image/jpg; x=y" also becomes "image/jpeg". Any
            // other non-blank type is sent unchanged, with its parameters.
            mimeType.lowercase().substringBefore(';').trim() == "image/jpg" -> "image/jpeg"
            mimeType.isBlank() -> "application/octet-stream"
            else -> mimeType
        }
        val root = requestRaw(
            prefs,
            "PUT",
            "/api/v1/me/avatar",
            bytes,
            ct,
            timeoutMs = 120_000,
        )
        val data = root.optJSONObject("data") ?: root
        val user = data.optJSONObject("user") ?: data
        return parseUserProfile(user)
    }

    fun fetchNotifications(
        prefs: SecurePrefs,
        sinceId: Long = 0L,
        limit: Int = 50,
    ): List<UserNotification> {
        var path = "/api/v1/me/notifications?limit=$limit"
        // A sinceId of zero or less omits the filter, so the newest notifications come back, up to
        // limit.
        if (sinceId > 0) path += "&since_id=$sinceId"
        val root = requestJson(prefs, "GET", path, null)
        val data = root.optJSONObject("data") ?: root
        val arr = data.optJSONArray("notifications") ?: return emptyList()
        val items = mutableListOf<UserNotification>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            items.add(
                UserNotification(
                    id = o.optLong("id"),
                    type = o.optString("type"),
                    title = o.optString("title"),
                    body = o.optString("body"),
                    readAt = jsonString(o, "read_at"),
                    createdAt = jsonString(o, "created_at"),
                ),
            )
        }
        return items
    }

    fun markNotificationsRead(prefs: SecurePrefs, ids: List<Long>) {
        // An empty list sends no request.
        if (ids.isEmpty()) return
        val json = JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } })
        requestJson(prefs, "POST", "/api/v1/me/notifications/read", json)
    }

    fun fetchPreviewText(prefs: SecurePrefs, fileId: Int): TextPreview {
        val root = requestJson(prefs, "GET", "/api/v1/me/files/$fileId/preview", null)
        val data = root.optJSONObject("data") ?: root
        return TextPreview(
            content = data.optString("content", ""),
            truncated = data.optBoolean("truncated", false),
            charset = data.optString("charset", "UTF-8"),
            mimeType = data.optString("mime_type", "text/plain"),
        )
    }

    fun fetchPreviewBytes(prefs: SecurePrefs, fileId: Int): ByteArray {
        val path = "/api/v1/me/files/$fileId/preview"
        AppLog.i("Preview bytes file_id=$fileId")
        val conn = openSigned(prefs, "GET", path, ByteArray(0), null, timeoutMs = 120_000)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw apiException(readBody(conn), code)
            // The preview body is read fully into memory. Unlike fetchPreviewText, this returns
            // the raw bytes from the same path.
            return conn.inputStream.buffered().use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    fun fetchThumbBytes(prefs: SecurePrefs, fileId: Int): ByteArray {
        val conn = openSigned(
            prefs, "GET", "/api/v1/me/files/$fileId/thumb", ByteArray(0), null,
            timeoutMs = 60_000,
        )
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw apiException(readBody(conn), code)
            return conn.inputStream.buffered().use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    fun getPlayback(prefs: SecurePrefs, fileId: Int): PlaybackInfo {
        val root = requestJson(prefs, "GET", "/api/v1/me/files/$fileId/playback", null)
        val data = root.optJSONObject("data") ?: root
        return PlaybackInfo(
            mode = data.optString("mode", "original"),
            status = data.optString("status", ""),
            durationSec = if (data.has("duration_sec") && !data.isNull("duration_sec")) {
                data.optDouble("duration_sec")
            } else null,
            headLimitSec = data.optInt("head_limit_sec", 60),
            playlistUrl = jsonString(data, "playlist_url"),
            derivativeUrl = jsonString(data, "derivative_url"),
            inlineUrl = jsonString(data, "inline_url"),
            error = jsonString(data, "error"),
        )
    }
}
