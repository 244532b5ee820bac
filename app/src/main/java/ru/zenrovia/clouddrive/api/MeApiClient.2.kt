package ru.zenrovia.clouddrive.api

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.DeviceTransferProfile
import ru.zenrovia.clouddrive.transfer.FileChangedException
import ru.zenrovia.clouddrive.transfer.NetworkPolicy
import ru.zenrovia.clouddrive.transfer.UploadSessionDb
import ru.zenrovia.clouddrive.util.AppLog

object MeApiClient {
    /**
     * 5 GiB is 5,368,709,120 bytes. It is checked against the size reported before hashing, so an
     * oversized file is rejected without being read.
     */
    private const val MAX_FILE_BYTES: Long = 5L * 1024 * 1024 * 1024

    fun starFavorite(
        prefs: SecurePrefs,
        resourceType: String,
        id: Int,
    ): JSONObject = requestJson(
        prefs,
        "PUT",
        "/api/v1/me/${resourceKind(resourceType)}/$id/favorite",
        JSONObject(),
    )

    fun unstarFavorite(
        prefs: SecurePrefs,
        resourceType: String,
        id: Int,
    ): JSONObject = requestJson(
        prefs,
        "DELETE",
        "/api/v1/me/${resourceKind(resourceType)}/$id/favorite",
        null,
    )

    fun listShares(
        prefs: SecurePrefs,
        resourceType: String,
        id: Int,
    ): List<ShareInfo> =
        dataObject(requestJson(prefs, "GET", "/api/v1/me/${resourceKind(resourceType)}/$id/shares", null))
            .optJSONArray("shares")?.let { parseShareList(it) } ?: emptyList()

    fun createShare(
        prefs: SecurePrefs,
        resourceType: String,
        id: Int,
        ttlSeconds: Int? = null,
        password: String? = null,
        maxDownloads: Int? = null,
        allowInternal: Boolean = true,
        allowExternal: Boolean = true,
        allowDownload: Boolean = true,
    ): ShareInfo {
        val body = JSONObject()
            .put("allow_internal", allowInternal)
            .put("allow_external", allowExternal)
            .put("allow_download", allowDownload)
        // Every optional field is sent explicitly, with null meaning none. A ttl of zero or below
        // is sent as null, i.e. no expiry.
        if (ttlSeconds != null && ttlSeconds > 0) body.put("ttl_seconds", ttlSeconds) else body.put("ttl_seconds", JSONObject.NULL)
        if (password != null) body.put("password", password) else body.put("password", JSONObject.NULL)
        if (maxDownloads != null) body.put("max_downloads", maxDownloads) else body.put("max_downloads", JSONObject.NULL)
        val json = requestJson(
            prefs,
            "POST",
            "/api/v1/me/${resourceKind(resourceType)}/$id/shares",
            body,
        )
        // A response without "share" is an error rather than an empty result.
        val share = dataObject(json).optJSONObject("share") ?: throw ApiException("Сервер не вернул share")
        return parseShareInfo(share)
    }

    fun patchShare(
        prefs: SecurePrefs,
        shareId: Int,
        ttlSeconds: Int? = null,
        clearTtl: Boolean = false,
        password: String? = null,
        clearPassword: Boolean = false,
        maxDownloads: Int? = null,
        clearMaxDownloads: Boolean = false,
        allowDownload: Boolean? = null,
    ): ShareInfo {
        val body = JSONObject()
        // A key left out of the body leaves that field unchanged. A clear flag takes precedence
        // over a value passed with it.
        when {
            clearTtl -> body.put("ttl_seconds", JSONObject.NULL)
            ttlSeconds != null -> body.put("ttl_seconds", ttlSeconds)
            else -> {}
        }
        when {
            // The password is cleared through a separate flag rather than a null value.
            clearPassword -> body.put("clear_password", true)
            password != null -> body.put("password", password)
            else -> {}
        }
        when {
            // JSON null clears the limit, while a missing key leaves it unchanged.
            clearMaxDownloads -> body.put("max_downloads", JSONObject.NULL)
            maxDownloads != null -> body.put("max_downloads", maxDownloads)
            else -> {}
        }
        if (allowDownload != null) body.put("allow_download", allowDownload)
        val json = requestJson(prefs, "PATCH", "/api/v1/me/shares/$shareId", body)
        val share = dataObject(json).optJSONObject("share") ?: throw ApiException("Сервер не вернул share")
        return parseShareInfo(share)
    }

    fun listMyShares(prefs: SecurePrefs): List<ShareInfo> =
        dataObject(requestJson(prefs, "GET", "/api/v1/me/shares", null))
            .optJSONArray("shares")?.let { parseShareList(it) } ?: emptyList()

    fun revokeShare(prefs: SecurePrefs, id: Int): JSONObject =
        requestJson(prefs, "DELETE", "/api/v1/me/shares/$id", null)

    fun emailShare(
        prefs: SecurePrefs,
        shareId: Int,
        to: String,
        message: String = "",
    ): JSONObject {
        val body = JSONObject()
            .put("to", to)
            .put("message", message)
        return requestJson(prefs, "POST", "/api/v1/me/shares/$shareId/email", body)
    }

    fun listShareEvents(prefs: SecurePrefs, shareId: Int, limit: Int = 50): List<ShareEventInfo> {
        val data = dataObject(requestJson(prefs, "GET", "/api/v1/me/shares/$shareId/events?limit=$limit", null))
        val arr = data.optJSONArray("events") ?: return emptyList()
        val out = ArrayList<ShareEventInfo>(arr.length())
        for (i in 0 until arr.length()) {
            // Array entries that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            out += ShareEventInfo(
                id = o.optInt("id"),
                action = o.optString("action"),
                ipAddress = o.optString("ip_address").takeIf { it.isNotBlank() && it != "null" },
                createdAt = o.optString("created_at").takeIf { it.isNotBlank() && it != "null" },
                toEmail = o.optString("to_email").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        return out
    }

    // ----------------------------- Версии файлов -------------------------------

    fun listVersions(prefs: SecurePrefs, fileId: Int): List<FileVersion> {
        val data = dataObject(requestJson(prefs, "GET", "/api/v1/me/files/$fileId/versions", null))
        val arr = data.optJSONArray("versions") ?: return emptyList()
        return parseVersionList(arr)
    }

    fun restoreVersion(prefs: SecurePrefs, fileId: Int, versionId: Int): JSONObject =
        requestJson(prefs, "POST", "/api/v1/me/files/$fileId/versions/$versionId/restore", JSONObject())

    // ----------------------------- ACL материалов ------------------------------

    fun listAcl(prefs: SecurePrefs, resourceType: String, id: Int): List<AclGrant> {
        val data = dataObject(
            requestJson(prefs, "GET", "/api/v1/me/${resourceKind(resourceType)}/$id/acl", null),
        )
        val arr = data.optJSONArray("grants") ?: return emptyList()
        return parseGrantList(arr)
    }

    fun grantAcl(
        prefs: SecurePrefs,
        resourceType: String,
        id: Int,
        email: String,
        role: String,
        inherit: Boolean? = null,
    ): AclGrant {
        val body = JSONObject().put("email", email).put("role", role)
        if (inherit != null) body.put("inherit", inherit)
        val grant = dataObject(
            requestJson(prefs, "POST", "/api/v1/me/${resourceKind(resourceType)}/$id/acl", body),
        ).optJSONObject("grant") ?: throw ApiException("Сервер не вернул grant")
        return parseAclGrant(grant)
    }

    fun revokeAcl(
        prefs: SecurePrefs,
        resourceType: String,
        id: Int,
        granteeUserId: Int,
    ): JSONObject = requestJson(
        prefs,
        "DELETE",
        "/api/v1/me/${resourceKind(resourceType)}/$id/acl/$granteeUserId",
        null,
    )

    // ----------------------------- Загрузка ------------------------------------

    fun uploadUri(
        context: Context,
        prefs: SecurePrefs,
        uri: Uri,
        folderId: Int?,
        onProgress: ((Int) -> Unit)? = null,
        onPhase: ((String) -> Unit)? = null,
        onStats: ((JSONObject) -> Unit)? = null,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
        isCancelled: () -> Boolean = { false },
        sessionDb: UploadSessionDb? = null,
        sessionId: String? = null,
        itemIndex: Int = -1,
    ): JSONObject {
        // The transfer profile and network policy are applied before any reading or request.
        DeviceTransferProfile.apply(context)
        NetworkPolicy.ensureAllowedOrThrow(context, prefs, onPhase, isCancelled)

        val meta = queryUriMeta(context, uri)
        AppLog.i("Загрузка «${meta.name}» (${meta.size} байт) в папку $folderId")
        if (meta.size > MAX_FILE_BYTES) throw ApiException("Файл превышает лимит загрузки (5 ГБ)")
        // The cancelled code lets callers tell a user cancel apart from a failure.
        if (isCancelled()) {
            throw ApiException("Загрузка отменена", 0, "cancelled")
        }
        // The provider's MIME type is used first, then a guess from the name, then a generic
        // binary type.
        val resolvedMime = meta.mime ?: guessMime(meta.name) ?: "application/octet-stream"

        onPhase?.invoke("hashing")
        onProgress?.invoke(1)
        val sha = hashUri(
            context = context,
            uri = uri,
            size = meta.size,
            onProgress = { pct ->
                if (pct > 1) onProgress?.invoke(pct)
            },
            onGuard = { uploadUriGuard(context, uri, meta, "хэширования") },
            isCancelled = isCancelled,
        )
        // The file is checked again after hashing, so the hash sent to check-hash describes the
        // bytes that will actually be uploaded.
        uploadUriGuard(context, uri, meta, "проверки по хешу")

        // Дедупликация по хешу: готовый файл, сборка по storage_key или обычная загрузка.
        onPhase?.invoke("checking")
        onProgress?.invoke(16)
        val hashCheck = withNetworkPause(context, prefs, onPhase, isCancelled) {
            requestJson(prefs, "POST", "/api/v1/me/files/check-hash", JSONObject().put("sha256", sha))
        }
        // Hash dedup has three outcomes: the existing file is reused as is, the record is built
        // from stored bytes, or the file is uploaded in chunks.
        if (hashCheck.optBoolean("exists", false)) {
            val file = hashCheck.optJSONObject("file")
            // A hash hit counts as done only if the existing file also matches the name, folder,
            // size and replace target. Otherwise the code falls through to the next branch.
            val folderMatch = file != null && isMatchingFile(file, meta.name, folderId, meta.size, replaceFileId)
            if (folderMatch) {
                onPhase?.invoke("done")
                onProgress?.invoke(100)
                // folderMatch is true only when file is non-null.
                val result = uploadResult(file!!, sha, linked = true, savedBytes = meta.size)
                onStats?.invoke(result.optJSONObject("data")?.optJSONObject("dedup") ?: JSONObject())
                return result
            }
            // A storage_key means the server already holds these bytes. Init with file_sha256
            // creates the record without sending any content.
            if (!jsonString(hashCheck, "storage_key").isNullOrBlank()) {
                onPhase?.invoke("assembling")
                onProgress?.invoke(92)
                val assembled = withNetworkPause(context, prefs, onPhase, isCancelled) {
                    requestJson(
                        prefs,
                        "POST",
                        "/api/v1/me/files/init",
                        JSONObject()
                            .put("filename", meta.name)
                            .put("size", meta.size)
                            .put("mime_type", resolvedMime)
                            .put("folder_id", folderId ?: JSONObject.NULL)
                            .put("file_sha256", sha)
                            .put("conflict_policy", conflictPolicy ?: JSONObject.NULL)
                            .put("replace_file_id", replaceFileId ?: JSONObject.NULL),
                    )
                }.let { it.optJSONObject("file") ?: it }
                onPhase?.invoke("done")
                onProgress?.invoke(100)
                val result = uploadResult(assembled, sha, linked = true, savedBytes = meta.size)
                onStats?.invoke(result.optJSONObject("data")?.optJSONObject("dedup") ?: JSONObject())
                return result
            }
        }

        onPhase?.invoke("uploading")
        val result = uploadUriChunked(
            context = context,
            prefs = prefs,
            uri = uri,
            meta = meta,
            folderId = folderId,
            onProgress = onProgress?.let { { pct -> it(20 + pct * 79 / 100) } },
            onPhase = onPhase,
            onStats = onStats,
            conflictPolicy = conflictPolicy,
            replaceFileId = replaceFileId,
            isCancelled = isCancelled,
            sessionDb = sessionDb,
            sessionId = sessionId,
            itemIndex = itemIndex,
            sha = sha,
        )
        onPhase?.invoke("done")
        onProgress?.invoke(100)
        // onStats always receives an object, and it is empty when the response has no dedup data.
        return result.also { uploaded -> onStats?.invoke(uploaded.optJSONObject("data")?.optJSONObject("dedup") ?: JSONObject()) }
    }

    private fun uploadUriGuard(context: Context, uri: Uri, meta: UriMeta, phase: String) {
        val current = queryUriMeta(context, uri)
        if (current.size != meta.size) {
            throw FileChangedException("Файл «${meta.name}» изменился во время $phase (размер).")
        }
        // A lastModified of 0 means unknown, so timestamps are compared only when both readings
        // are known. The size check always applies.
        if (meta.lastModified > 0L && current.lastModified > 0L && current.lastModified != meta.lastModified) {
            throw FileChangedException("Файл «${meta.name}» изменился во время $phase.")
        }
    }

}
