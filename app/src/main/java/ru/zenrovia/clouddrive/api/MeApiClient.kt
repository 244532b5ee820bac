/*
 * Wraps the server's per-user "/api/v1/me" HTTP API: browsing the tree, editing folders and files,
 * trash, favourites, shares, ACL grants, versions, profile, notifications, previews, uploads and
 * downloads. Every request goes through openSigned, which builds the URL from SecurePrefs and adds
 * the RequestSigner headers. requestJson or requestRaw then turn the reply into JSON or an
 * ApiException. An upload hashes the file and asks the server about that hash, then either links
 * existing content or runs a resumable chunked session ending in completeOrPoll. A download probes
 * Range support, then fills a preallocated file part by part or streams the whole body.
 */
package ru.zenrovia.clouddrive.api

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.DeviceTransferProfile
import ru.zenrovia.clouddrive.transfer.FileChangedException
import ru.zenrovia.clouddrive.transfer.FixedChunker
import ru.zenrovia.clouddrive.transfer.NetworkPolicy
import ru.zenrovia.clouddrive.transfer.TransferGovernor
import ru.zenrovia.clouddrive.transfer.UploadSessionDb
import ru.zenrovia.clouddrive.transport.RequestSigner
import ru.zenrovia.clouddrive.util.AppLog

/**
 * Holds no mutable state of its own. Each public call takes a SecurePrefs, so the server URL,
 * device token and secret are read again on every request. Speed estimates live in
 * TransferGovernor.
 */
object MeApiClient {

    /**
     * 5 GiB is 5368709120 bytes, the same value as MAX_FILE_BYTES. uploadUri checks that limit
     * with a strict greater-than, so a file of exactly this size is still accepted.
     */
    const val UPLOAD_MAX_BYTES_ANDROID: Long = 5L * 1024 * 1024 * 1024 // 5 GiB

    private const val ACCEPT_JSON = "application/json"
    private val ACCEPT_ANY = "*/*"

    /**
     * Chunk sizes in bytes, from 1 MiB (1048576) to 64 MiB (67108864). pickChunkSize picks one by
     * file size and then doubles or halves it within MIN_CHUNK..MAX_CHUNK.
     */
    private const val CHUNK_1MB = 1048576
    private const val CHUNK_4MB = 4194304
    private const val CHUNK_8MB = 8388608
    private const val CHUNK_16MB = 16777216
    private const val CHUNK_32MB = 33554432
    private const val CHUNK_64MB = 67108864
    private const val MIN_CHUNK = 1048576
    private const val MAX_CHUNK = 67108864
    /**
     * Part-size bounds for content-addressed parts. A server-supplied multipart_part_bytes outside
     * 1..64 MiB is replaced by the 4 MiB default.
     */
    private const val DEFAULT_PART_SIZE = 4194304
    private const val MIN_PART_SIZE = 1048576
    private const val MAX_PART_SIZE = 67108864
    /**
     * Throughput thresholds in bytes per second, compared with TransferGovernor.ewmaBps. Below 1
     * MiB/s the chosen chunk is halved; above 50 MiB/s it is doubled.
     */
    private const val SLOW_BPS = 1048576L
    private const val FAST_BPS = 52428800L
    /**
     * File-size tiers for pickChunkSize: 64 MiB, 512 MiB, 2 GiB and 5 GiB. The checks use <=, so a
     * size exactly on a boundary falls into the smaller tier.
     */
    private const val SIZE_64MB = 67108864L
    private const val SIZE_512MB = 536870912L
    private const val SIZE_2GB = 2147483648L
    private const val SIZE_5GB = 5368709120L

    /** GET `/api/v1/me/tree?parent_id=` — `parent_id` omitted for root. */
    fun fetchTree(prefs: SecurePrefs, parentId: Int? = null): TreeResult {
        // The id is URL-encoded even though it is a plain integer, so qs is either empty or looks
        // like "?parent_id=42".
        val qs = if (parentId != null) {
            "?parent_id=" + URLEncoder.encode(parentId.toString(), "UTF-8")
        } else ""
        val resp = requestJson(prefs, "GET", "/api/v1/me/tree$qs", null)
        // Replies may come wrapped in "data" or flat. This is the same unwrapping dataObject
        // performs, done inline.
        val root = resp.optJSONObject("data") ?: resp

        val folders = mutableListOf<TreeFolder>()
        // A missing "folders" array leaves the list empty. Array entries that are not objects make
        // optJSONObject return null and are skipped, so one malformed element does not fail the
        // whole listing.
        root.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { o ->
                    folders.add(
                        TreeFolder(
                            id = o.optInt("id"),
                            name = o.optString("name"),
                            parentId = if (o.isNull("parent_id")) null else o.optInt("parent_id"),
                            hasShares = o.optBoolean("has_shares"),
                            isFavorite = o.optBoolean("is_favorite"),
                            createdAt = jsonString(o, "created_at"),
                            updatedAt = jsonString(o, "updated_at"),
                        )
                    )
                }
            }
        }
        // Files are parsed the same way as folders. The file's own folder link is read as
        // folder_id, not parent_id.
        val files = mutableListOf<TreeFile>()
        root.optJSONArray("files")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { o ->
                    files.add(
                        TreeFile(
                            id = o.optInt("id"),
                            name = o.optString("name"),
                            sizeBytes = o.optLong("size_bytes"),
                            mimeType = jsonString(o, "mime_type"),
                            folderId = if (o.isNull("folder_id")) null else o.optInt("folder_id"),
                            hasShares = o.optBoolean("has_shares"),
                            isFavorite = o.optBoolean("is_favorite"),
                            createdAt = jsonString(o, "created_at"),
                            updatedAt = jsonString(o, "updated_at"),
                        )
                    )
                }
            }
        }

        // Quota is optional. Without a "quota" object, both usedBytes and quotaBytes come back as
        // 0.
        val q = root.optJSONObject("quota")
        // org.json's isNull is true both for an explicit null and for a missing key. A reply
        // without parent_id is therefore reported as root (null).
        val parent = if (root.isNull("parent_id")) null else root.optInt("parent_id")
        return TreeResult(
            parentId = parent,
            folders = folders,
            files = files,
            usedBytes = q?.optLong("used_bytes") ?: 0L,
            quotaBytes = q?.optLong("quota_bytes") ?: 0L,
        )
    }

    /** POST `/api/v1/me/folders`. `parent_id=null` → root folder. */
    fun createFolder(prefs: SecurePrefs, name: String, parentId: Int? = null): TreeFolder {
        // parent_id is always sent, as JSON null for a root folder. assembleFile and linkContent
        // instead leave folder_id out when it is null.
        val body = JSONObject()
            .put("name", name)
            .put("parent_id", if (parentId == null) JSONObject.NULL else parentId)
        // A successful reply that lacks a "folder" object becomes an ApiException rather than an
        // empty TreeFolder.
        val data = dataObject(requestJson(prefs, "POST", "/api/v1/me/folders", body))
        val o = data.optJSONObject("folder")
            ?: throw ApiException("Сервер не вернул folder")
        return parseTreeFolder(o)
    }

    /** PATCH `/api/v1/me/folders/{id}` rename. */
    fun renameFolder(prefs: SecurePrefs, id: Int, name: String): TreeFolder {
        // Renaming sends only "name". moveFolder uses the same PATCH path with only "parent_id",
        // so each call changes one attribute.
        val resp = requestJson(
            prefs, "PATCH", "/api/v1/me/folders/$id",
            JSONObject().put("name", name),
        )
        val data = dataObject(resp)
        val o = data.optJSONObject("folder")
            ?: throw ApiException("Сервер не вернул folder")
        return parseTreeFolder(o)
    }

    /** PATCH `/api/v1/me/files/{id}` rename. */
    fun renameFile(prefs: SecurePrefs, id: Int, name: String): TreeFile {
        // Same pattern as renameFolder, with the "file" object expected in the reply.
        val resp = requestJson(
            prefs, "PATCH", "/api/v1/me/files/$id",
            JSONObject().put("name", name),
        )
        val data = dataObject(resp)
        val o = data.optJSONObject("file")
            ?: throw ApiException("Сервер не вернул file")
        return parseTreeFile(o)
    }

    /** PATCH `/api/v1/me/folders/{id}` — перенос в другую папку (parent_id, null = корень). */
    fun moveFolder(prefs: SecurePrefs, id: Int, parentId: Int?): TreeFolder {
        val body = JSONObject()
        // An explicit JSON null, not a missing key, is what moves the folder to root. The body
        // never carries a name, so the name is not part of this request.
        if (parentId == null) body.put("parent_id", JSONObject.NULL) else body.put("parent_id", parentId)
        val data = dataObject(requestJson(prefs, "PATCH", "/api/v1/me/folders/$id", body))
        val o = data.optJSONObject("folder")
            ?: throw ApiException("Сервер не вернул folder")
        return parseTreeFolder(o)
    }

    /** PATCH `/api/v1/me/files/{id}` — перенос в другую папку (folder_id, null = корень). */
    fun moveFile(prefs: SecurePrefs, id: Int, folderId: Int?): TreeFile {
        val body = JSONObject()
        // Files use the key folder_id where folders use parent_id. Null is again sent as an
        // explicit JSON null.
        if (folderId == null) body.put("folder_id", JSONObject.NULL) else body.put("folder_id", folderId)
        val data = dataObject(requestJson(prefs, "PATCH", "/api/v1/me/files/$id", body))
        val o = data.optJSONObject("file")
            ?: throw ApiException("Сервер не вернул file")
        return parseTreeFile(o)
    }

    /** GET `/api/v1/me/files/{id}/info` — метаданные файла. */
    fun fetchFileInfo(prefs: SecurePrefs, fileId: Int): FileInfo {
        // parseFileInfo also reads storage and block details that the tree listing does not carry.
        val data = dataObject(requestJson(prefs, "GET", "/api/v1/me/files/$fileId/info", null))
        val fo = data.optJSONObject("file")
            ?: throw ApiException("Сервер не вернул file")
        return FileInfo(file = parseFileInfo(fo))
    }

    /** DELETE `/api/v1/me/folders/{id}`. Возвращает raw response. */
    fun deleteFolder(prefs: SecurePrefs, id: Int): JSONObject =
        requestJson(prefs, "DELETE", "/api/v1/me/folders/$id", null)

    /** DELETE `/api/v1/me/files/{id}`. Возвращает raw response. */
    fun deleteFile(prefs: SecurePrefs, id: Int): JSONObject =
        requestJson(prefs, "DELETE", "/api/v1/me/files/$id", null)

    // ---- Trash ----

    fun listTrash(prefs: SecurePrefs): TrashResult {
        // Trash items carry no guaranteed "type" field. parseTrashItem is told "folder" or "file"
        // by the array each item came from.
        val root = dataObject(requestJson(prefs, "GET", "/api/v1/me/trash", null))
        val folders = mutableListOf<TrashItem>()
        root.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { folders.add(parseTrashItem(it, "folder")) }
        }
        val files = mutableListOf<TrashItem>()
        root.optJSONArray("files")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { files.add(parseTrashItem(it, "file")) }
        }
        // retention_days defaults to 30 when the server leaves it out.
        return TrashResult(folders, files, retentionDays = root.optInt("retention_days", 30))
    }

    /**
     * Restore posts an empty JSON object, so the request carries a "{}" body with Content-Type
     * application/json. The purge calls below use DELETE with no body.
     */
    fun restoreTrashFile(prefs: SecurePrefs, id: Int): JSONObject =
        requestJson(prefs, "POST", "/api/v1/me/trash/files/$id/restore", JSONObject())

    fun restoreTrashFolder(prefs: SecurePrefs, id: Int): JSONObject =
        requestJson(prefs, "POST", "/api/v1/me/trash/folders/$id/restore", JSONObject())

    fun purgeTrashFile(prefs: SecurePrefs, id: Int): JSONObject =
        requestJson(prefs, "DELETE", "/api/v1/me/trash/files/$id", null)

    fun purgeTrashFolder(prefs: SecurePrefs, id: Int): JSONObject =
        requestJson(prefs, "DELETE", "/api/v1/me/trash/folders/$id", null)

    /**
     * POST `/api/v1/me/files/assemble` — собирает файл из уже загруженных parts.
     *
     * `folderId`, `conflictPolicy` и `replaceFileId` опциональны и передаются
     * только если заданы.
     */
    @Throws(JSONException::class)
    fun assembleFile(
        prefs: SecurePrefs,
        name: String,
        contentSha256: String,
        sizeBytes: Long,
        partSize: Int,
        parts: JSONArray,
        mimeType: String,
        folderId: Int? = null,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        // Required fields are always present. parts is passed through unchanged; the
        // content-addressed flow below fills it with {sha256, size} objects in chunk order.
        val body = JSONObject()
            .put("name", name)
            .put("content_sha256", contentSha256)
            .put("size_bytes", sizeBytes)
            .put("part_size", partSize)
            .put("parts", parts)
            .put("mime_type", mimeType)
        // folder_id is left out when null. chunkedInit sends it as JSON null instead.
        if (folderId != null) body.put("folder_id", folderId)
        // conflict_policy is sent only when non-blank and replace_file_id only when positive. A
        // replace id of 0 or below therefore means no replacement.
        if (!conflictPolicy.isNullOrBlank()) body.put("conflict_policy", conflictPolicy)
        if (replaceFileId != null && replaceFileId > 0) body.put("replace_file_id", replaceFileId)
        return dataObject(requestJson(prefs, "POST", "/api/v1/me/files/assemble", body))
    }

    /** GET `/api/v1/me/files/upload-params` — raw `upload_params` object. */
    fun uploadParams(prefs: SecurePrefs): JSONObject =
        dataObject(requestJson(prefs, "GET", "/api/v1/me/files/upload-params", null))
            .optJSONObject("upload_params") ?: JSONObject()

    /**
     * POST `/api/v1/me/files/by-content` — поиск уже загруженного содержимого
     * по контент-хэшу.
     *
     * [partSize] передаётся только если больше нуля, [parts] — только если не пусты.
     */
    fun byContentHash(
        prefs: SecurePrefs,
        contentSha256: String,
        sizeBytes: Long,
        partSize: Int = 0,
        parts: List<FixedChunker.ChunkMeta> = emptyList(),
    ): JSONObject {
        // The part size key here is part_size_bytes, while assembleFile uses part_size. Each part
        // entry is {sha256, size_bytes}.
        val body = JSONObject()
            .put("content_sha256", contentSha256)
            .put("size_bytes", sizeBytes)
        // With the defaults (partSize 0, empty parts) both keys are left out, so the probe uses
        // only the whole-file hash and size.
        if (partSize > 0) body.put("part_size_bytes", partSize)
        if (parts.isNotEmpty()) {
            val arr = JSONArray()
            for (c in parts) arr.put(JSONObject().put("sha256", c.sha256).put("size_bytes", c.sizeBytes))
            body.put("parts", arr)
        }
        return dataObject(requestJson(prefs, "POST", "/api/v1/me/files/by-content", body))
    }

    /**
     * POST /api/v1/me/files/parts?expected_sha=<hex> — загрузка одной части.
     */
    fun uploadPart(prefs: SecurePrefs, expectedSha: String, bytes: ByteArray): JSONObject {
        // The expected hash travels in the query string, leaving the body free for raw
        // octet-stream bytes. The 180 s read timeout covers parts up to 64 MiB.
        val qs = URLEncoder.encode(expectedSha, "UTF-8")
        return dataObject(
            requestRaw(prefs, "POST", "/api/v1/me/files/parts?expected_sha=$qs", bytes,
                "application/octet-stream", 180_000),
        )
    }

    /** POST /api/v1/me/files/link-content. */
    fun linkContent(
        prefs: SecurePrefs,
        name: String,
        contentSha256: String,
        sizeBytes: Long,
        mimeType: String,
        folderId: Int? = null,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        // Follows the same optional-field rules as assembleFile, but sends no parts and no part
        // size. Only the whole-content hash and size identify the data.
        val body = JSONObject()
            .put("name", name)
            .put("content_sha256", contentSha256)
            .put("size_bytes", sizeBytes)
            .put("mime_type", mimeType)
        if (folderId != null) body.put("folder_id", folderId)
        if (!conflictPolicy.isNullOrBlank()) body.put("conflict_policy", conflictPolicy)
        if (replaceFileId != null && replaceFileId > 0) body.put("replace_file_id", replaceFileId)
        return dataObject(
            requestJson(prefs, "POST", "/api/v1/me/files/link-content", body),
        )
    }

    /** GET `/api/v1/me/favorites` → `{ folders: [...], files: [...] }`. */
    fun listFavorites(prefs: SecurePrefs): FavoritesResult {
        // The favourites kind is fixed by the array each entry comes from. Folders get parentId,
        // while files get folderId, size and mime.
        val data = dataObject(requestJson(prefs, "GET", "/api/v1/me/favorites", null))
        val folders = mutableListOf<FavoriteItem>()
        data.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped with continue instead of failing
                // the listing.
                val o = arr.optJSONObject(i) ?: continue
                folders.add(
                    FavoriteItem(
                        id = o.optInt("id"),
                        type = "folder",
                        name = o.optString("name"),
                        parentId = jsonIntOrNull(o, "parent_id"),
                        favoritedAt = jsonString(o, "favorited_at"),
                        createdAt = jsonString(o, "created_at"),
                        updatedAt = jsonString(o, "updated_at"),
                    )
                )
            }
        }
        val files = mutableListOf<FavoriteItem>()
        data.optJSONArray("files")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                files.add(
                    FavoriteItem(
                        id = o.optInt("id"),
                        type = "file",
                        name = o.optString("name"),
                        folderId = jsonIntOrNull(o, "folder_id"),
                        sizeBytes = o.optLong("size_bytes"),
                        mimeType = jsonString(o, "mime_type"),
                        favoritedAt = jsonString(o, "favorited_at"),
                        createdAt = jsonString(o, "created_at"),
                        updatedAt = jsonString(o, "updated_at"),
                    )
                )
            }
        }
        return FavoritesResult(folders = folders, files = files)
    }

    /**
     * The upload cap checked by uploadUri. The check runs after the metadata query and before any
     * hashing.
     */
    private const val MAX_FILE_BYTES: Long = 5L * 1024 * 1024 * 1024

    /**
     * resourceKind maps "folder" to "folders" and any other string to "files". An unexpected
     * resourceType value therefore addresses the file with that id.
     */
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

    /**
     * Same path as starFavorite, using DELETE with no body.
     */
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

    /**
     * A missing "shares" array yields an empty list rather than an error.
     */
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
        // All three permission flags are always sent. Unset ttl, password and max_downloads go out
        // as explicit JSON nulls, so every field is defined in the request.
        val body = JSONObject()
            .put("allow_internal", allowInternal)
            .put("allow_external", allowExternal)
            .put("allow_download", allowDownload)
        // A ttl of 0 or below is sent as null, the same as not giving one. A maxDownloads of 0 is
        // sent as 0, because only null becomes JSON null.
        if (ttlSeconds != null && ttlSeconds > 0) body.put("ttl_seconds", ttlSeconds) else body.put("ttl_seconds", JSONObject.NULL)
        if (password != null) body.put("password", password) else body.put("password", JSONObject.NULL)
        if (maxDownloads != null) body.put("max_downloads", maxDownloads) else body.put("max_downloads", JSONObject.NULL)
        val json = requestJson(
            prefs,
            "POST",
            "/api/v1/me/${resourceKind(resourceType)}/$id/shares",
            body,
        )
        // The reply must hold a "share" object, which is parsed with the same defaults as
        // listShares.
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
        // Builds a sparse body: a field the caller did not set is left out of the request
        // entirely.
        val body = JSONObject()
        // The clear flag wins over a value. clearTtl=true with ttlSeconds=3600 sends
        // "ttl_seconds": null.
        when {
            clearTtl -> body.put("ttl_seconds", JSONObject.NULL)
            ttlSeconds != null -> body.put("ttl_seconds", ttlSeconds)
            else -> {}
        }
        when {
            // Clearing the password uses a separate boolean key, clear_password, rather than a
            // null as ttl and max_downloads do.
            clearPassword -> body.put("clear_password", true)
            password != null -> body.put("password", password)
            else -> {}
        }
        when {
            clearMaxDownloads -> body.put("max_downloads", JSONObject.NULL)
            maxDownloads != null -> body.put("max_downloads", maxDownloads)
            else -> {}
        }
        // A null allowDownload leaves the key out. true or false is sent as given.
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
        // message defaults to "", so the "message" key is always present in the body.
        val body = JSONObject()
            .put("to", to)
            .put("message", message)
        return requestJson(prefs, "POST", "/api/v1/me/shares/$shareId/email", body)
    }

    fun listShareEvents(prefs: SecurePrefs, shareId: Int, limit: Int = 50): List<ShareEventInfo> {
        // limit is an Int placed straight into the query, default 50. A missing "events" array
        // gives an empty list.
        val data = dataObject(requestJson(prefs, "GET", "/api/v1/me/shares/$shareId/events?limit=$limit", null))
        val arr = data.optJSONArray("events") ?: return emptyList()
        val out = ArrayList<ShareEventInfo>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optString gives "" for a missing key and the text "null" for an explicit JSON null.
            // The takeIf filters turn both into null.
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
        // A missing "versions" array yields an empty list.
        val data = dataObject(requestJson(prefs, "GET", "/api/v1/me/files/$fileId/versions", null))
        val arr = data.optJSONArray("versions") ?: return emptyList()
        return parseVersionList(arr)
    }

    /**
     * Restore is a POST with a "{}" body, like the trash restore calls.
     */
    fun restoreVersion(prefs: SecurePrefs, fileId: Int, versionId: Int): JSONObject =
        requestJson(prefs, "POST", "/api/v1/me/files/$fileId/versions/$versionId/restore", JSONObject())

    // ----------------------------- ACL материалов ------------------------------

    fun listAcl(prefs: SecurePrefs, resourceType: String, id: Int): List<AclGrant> {
        // The path prefix comes from resourceKind. A missing "grants" array yields an empty list.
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
        // inherit is sent only when non-null. parseAclGrant treats an omitted inherit in the reply
        // as true.
        val body = JSONObject().put("email", email).put("role", role)
        if (inherit != null) body.put("inherit", inherit)
        val grant = dataObject(
            requestJson(prefs, "POST", "/api/v1/me/${resourceKind(resourceType)}/$id/acl", body),
        ).optJSONObject("grant") ?: throw ApiException("Сервер не вернул grant")
        return parseAclGrant(grant)
    }

    /**
     * The path ends with the grantee's user id, not the grant's own id.
     */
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
        // Applies the device transfer profile first. NetworkPolicy then confirms the current
        // network allows transfers; it may throw before the file is touched.
        DeviceTransferProfile.apply(context)
        NetworkPolicy.ensureAllowedOrThrow(context, prefs, onPhase, isCancelled)

        // meta is the baseline snapshot (name, size, mime, mtime). Every later uploadUriGuard call
        // compares the provider's current values against it.
        val meta = queryUriMeta(context, uri)
        AppLog.i("Загрузка «${meta.name}» (${meta.size} байт) в папку $folderId")
        // The check is a strict greater-than, so exactly 5368709120 bytes passes.
        if (meta.size > MAX_FILE_BYTES) throw ApiException("Файл превышает лимит загрузки (5 ГБ)")
        if (isCancelled()) {
            // Cancellation uses status 0 and code "cancelled", which uploadUriChunked's catch
            // block and callers match on.
            throw ApiException("Загрузка отменена", 0, "cancelled")
        }
        // Mime type preference order: the provider's type, then an extension lookup, then
        // application/octet-stream.
        val resolvedMime = meta.mime ?: guessMime(meta.name) ?: "application/octet-stream"

        onPhase?.invoke("hashing")
        // Progress plan: 1..15 while hashing, 16 for the hash check, 20..99 during the chunked
        // upload, 92 when assembling from storage_key, and 100 when done.
        onProgress?.invoke(1)
        // hashUri reports 1 first itself. The wrapper forwards only values above 1 because 1 was
        // already sent on the previous line.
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
        // One more check after hashing catches a change that happened after the last in-loop
        // guard, before the hash is used.
        uploadUriGuard(context, uri, meta, "проверки по хешу")

        // Дедупликация по хешу: готовый файл, сборка по storage_key или обычная загрузка.
        onPhase?.invoke("checking")
        onProgress?.invoke(16)
        // check-hash runs inside withNetworkPause, so a transport failure waits for the network
        // and retries. The raw reply, not unwrapped by dataObject, is read for exists, file and
        // storage_key.
        val hashCheck = withNetworkPause(context, prefs, onPhase, isCancelled) {
            requestJson(prefs, "POST", "/api/v1/me/files/check-hash", JSONObject().put("sha256", sha))
        }
        // There are three outcomes. An identical entry already exists and is returned; or the
        // server knows the content by storage_key and /files/init creates the entry without
        // sending bytes; or the code falls through to the chunked upload.
        if (hashCheck.optBoolean("exists", false)) {
            val file = hashCheck.optJSONObject("file")
            // isMatchingFile requires equal name, folder and size, and, when replacing, an id
            // different from the replace target. Replacing file 7 when the existing copy is file 7
            // itself does not short-circuit.
            val folderMatch = file != null && isMatchingFile(file, meta.name, folderId, meta.size, replaceFileId)
            if (folderMatch) {
                onPhase?.invoke("done")
                onProgress?.invoke(100)
                // file is non-null here because folderMatch is true only when file != null.
                // savedBytes is the whole size because no bytes were sent.
                val result = uploadResult(file!!, sha, linked = true, savedBytes = meta.size)
                // onStats receives the dedup block built by uploadResult, e.g. {linked:true,
                // saved_bytes:size, parts_total:0, parts_reused:0}.
                onStats?.invoke(result.optJSONObject("data")?.optJSONObject("dedup") ?: JSONObject())
                return result
            }
            if (!jsonString(hashCheck, "storage_key").isNullOrBlank()) {
                onPhase?.invoke("assembling")
                onProgress?.invoke(92)
                val assembled = withNetworkPause(context, prefs, onPhase, isCancelled) {
                    // Here a null folder, conflict policy or replace id goes out as an explicit
                    // JSON null. chunkedInit instead leaves out a blank conflict policy and a
                    // non-positive replace id.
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
                // assembled is the init reply's "file" object, or the whole reply when it has
                // none.
                val result = uploadResult(assembled, sha, linked = true, savedBytes = meta.size)
                onStats?.invoke(result.optJSONObject("data")?.optJSONObject("dedup") ?: JSONObject())
                return result
            }
        }

        // The next wrapper maps chunked progress p to 20 + p*79/100. So 50 becomes 59,
        // completeOrPoll's 99 becomes 98, its 100 becomes 99, and the line after returns reports
        // the final 100.
        onPhase?.invoke("uploading")
        // sha is passed down so that the dedup block of the chunked result carries the content
        // hash.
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
            fileSha = sha,
        )
        onPhase?.invoke("done")
        onProgress?.invoke(100)
        // The stats come from uploadResult's defaults here: linked false and saved_bytes 0.
        return result.also { uploaded -> onStats?.invoke(uploaded.optJSONObject("data")?.optJSONObject("dedup") ?: JSONObject()) }
    }

    /**
     * Re-queries the provider each time. Size must match exactly; mtime is compared only when both
     * readings are positive, because queryUriMeta gives 0 when the provider does not report it.
     */
    private fun uploadUriGuard(context: Context, uri: Uri, meta: UriMeta, phase: String) {
        val current = queryUriMeta(context, uri)
        if (current.size != meta.size) {
            throw FileChangedException("Файл «${meta.name}» изменился во время $phase (размер).")
        }
        if (meta.lastModified > 0L && current.lastModified > 0L && current.lastModified != meta.lastModified) {
            throw FileChangedException("Файл «${meta.name}» изменился во время $phase.")
        }
    }

    /**
     * Both aliases run uploadUriGuard unchanged; the phase text only changes the exception
     * message.
     */
    private fun uploadUriCasOnceGuard(context: Context, uri: Uri, meta: UriMeta, phase: String) =
        uploadUriGuard(context, uri, meta, phase)

    private fun uploadUriChunkedGuard(context: Context, uri: Uri, meta: UriMeta, phase: String) =
        uploadUriGuard(context, uri, meta, phase)

    private fun uploadUriHash(
        prefs: SecurePrefs,
        contentHash: String,
        meta: UriMeta,
    ): JSONObject = byContentHash(prefs, contentHash, meta.size)

    private fun uploadUriLink(
        prefs: SecurePrefs,
        meta: UriMeta,
        contentHash: String,
        mimeType: String,
        folderId: Int?,
        conflictPolicy: String?,
        replaceFileId: Int?,
    ): JSONObject =
        linkContent(
            prefs,
            meta.name,
            contentHash,
            meta.size,
            mimeType,
            folderId,
            conflictPolicy,
            replaceFileId
        )

    /**
     * Выполнить блок с паузой на «поехавшей» сети: retry только при транспортной
     * ошибке, и только после того, как NetworkPolicy подтвердит, что сеть снова
     * подходит. Финальная неустранимая ошибка пробрасывается как есть.
     * isCancelled → ApiException(cancelled) без лишних попыток.
     */
    private fun <T> withNetworkPause(
        context: Context,
        prefs: SecurePrefs,
        onPhase: ((String) -> Unit)?,
        isCancelled: () -> Boolean = { false },
        block: () -> T,
    ): T {
        // attempt counts failed tries of block. Cancellation and network policy are checked again
        // before every try, including the first.
        var attempt = 0
        while (true) {
            if (isCancelled()) throw ApiException("Загрузка отменена", 0, "cancelled")
            // Проверяем пригодность сети ДО попытки.
            NetworkPolicy.ensureAllowedOrThrow(context, prefs, onPhase, isCancelled)
            try {
                return block()
            } catch (e: Exception) {
                // Only errors that NetworkPolicy.isTransportError accepts are retried. Anything
                // else, such as an ApiException from an HTTP status, is rethrown at once.
                if (!NetworkPolicy.isTransportError(e)) throw e
                // attempt++ compares the old value. Failures with attempt 0..6 lead to a retry;
                // the eighth failure (7 >= MAX_NETWORK_RETRIES - 1) rethrows, so block runs at
                // most 8 times.
                if (attempt++ >= MAX_NETWORK_RETRIES - 1) throw e
                AppLog.i("Сеть пропала во время выгрузки — пауза (попытка $attempt)")
                onPhase?.invoke("paused")
                // awaitAllowed blocks until the network is acceptable again or the upload is
                // cancelled, and each code it reports becomes a phase label. The loop then
                // re-checks cancellation and policy before the next try.
                NetworkPolicy.awaitAllowed(context, prefs, { code, _ -> onPhase?.invoke(NetworkPolicy.phaseLabel(code)) }, isCancelled)
            }
        }
    }

    /**
     * SHA-256 файла по потоку.
     * Прогресс 1..15. onGuard вызывается не чаще раза на 8 МиБ прочитанного
     * и один раз в конце.
     */
    private fun hashUri(
        context: Context,
        uri: Uri,
        size: Long,
        onProgress: ((Int) -> Unit)? = null,
        onGuard: (() -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ): String {
        // A size of zero or below returns the SHA-256 of empty input without opening the stream.
        // Progress jumps to 15 and the guard still runs once.
        if (size <= 0L) {
            onProgress?.invoke(15)
            onGuard?.invoke()
            return FixedChunker.sha256Hex(ByteArray(0))
        }
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536)
        // done counts bytes fed to the digest. lastGuardAt is the done value at the last guard
        // call.
        var done = 0L
        var lastPct = -1
        var lastGuardAt = 0L
        (context.contentResolver.openInputStream(uri)
            ?: throw ApiException("Не удалось открыть файл для чтения")).use { raw ->
            BufferedInputStream(raw).use { input ->
                while (done < size) {
                    if (isCancelled()) throw ApiException("Загрузка отменена", 0, "cancelled")
                    val n = input.read(buf)
                    // The loop stops once size bytes have been read, even if the stream has more.
                    // A file that grew is hashed over its first size bytes, and the growth is left
                    // to the guard's size check.
                    if (n < 0) break
                    md.update(buf, 0, n)
                    done += n
                    // Maps bytes read onto 1..15. For size 100 MiB and done 50 MiB this gives 1 +
                    // 14*50/100 = 8. Only changed values are reported.
                    val pct = (1 + (14 * done) / size).toInt().coerceIn(1, 15)
                    if (pct != lastPct) {
                        lastPct = pct
                        onProgress?.invoke(pct)
                    }
                    // The guard runs roughly every 8 MiB read (for a 20 MiB file, near 8 and 16
                    // MiB) and once more after the loop.
                    if (done - lastGuardAt >= 8L * 1024 * 1024) {
                        onGuard?.invoke()
                        lastGuardAt = done
                    }
                }
            }
        }
        onGuard?.invoke()
        // A stream that ended early means the file shrank. The message shows both counts, e.g.
        // "(3000000 ≠ 4000000)".
        if (done != size) {
            throw FileChangedException(
                "Файл изменился во время хэширования ($done ≠ $size)."
            )
        }
        // toHex is an extension defined in FixedChunker; with(FixedChunker) brings it into scope
        // for the digest bytes.
        return with(FixedChunker) { md.digest().toHex() }
    }

    /** Тот же файл уже лежит в облаке → совпадение по имени, папке и размеру. */
    private fun isMatchingFile(file: JSONObject, name: String, folderId: Int?, size: Long, replaceFileId: Int?): Boolean {
        // folder_id is read with jsonIntOrNull, so a missing or null folder_id matches a null
        // folderId (root).
        return file.optString("name") == name &&
            jsonIntOrNull(file, "folder_id") == folderId &&
            file.optLong("size_bytes") == size &&
            (replaceFileId == null || file.optInt("id") != replaceFileId)
    }

    /**
     * Размер чанка под размер файла и скорость (EWMA), в пределах 1..64 МиБ.
     */
    private fun pickChunkSize(size: Long, ewmaBps: Double): Int {
        // Base size by tier: a 300 MiB file gets 4 MiB and a 3 GiB file gets 16 MiB.
        var c = when {
            size <= SIZE_64MB -> CHUNK_1MB    // ≤64 МиБ → 1 МиБ
            size <= SIZE_512MB -> CHUNK_4MB   // ≤512 МиБ → 4 МиБ
            size <= SIZE_2GB -> CHUNK_8MB     // ≤2 ГиБ → 8 МиБ
            size <= SIZE_5GB -> CHUNK_16MB    // ≤5 ГиБ → 16 МиБ
            else -> CHUNK_32MB                // >5 ГиБ → 32 МиБ
        }
        // An ewmaBps of 0 counts as slow and halves the chunk. Values between 1 and 50 MiB/s leave
        // it unchanged.
        if (ewmaBps > FAST_BPS) c *= 2 else if (ewmaBps < SLOW_BPS) c /= 2
        // At 60 MiB/s a 300 MiB file gets 4 MiB × 2 = 8 MiB. At 0.5 MiB/s a 10 MiB file gets 1 MiB
        // / 2 = 512 KiB, raised back to 1 MiB here.
        return c.coerceIn(MIN_CHUNK, MAX_CHUNK)
    }

    private fun uploadResult(
        file: JSONObject,
        fileSha: String?,
        linked: Boolean = false,
        savedBytes: Long = 0L,
    ): JSONObject {
        // Every upload path returns the same shape, {ok:true, data:{file, dedup}}. The parts
        // counts are 0 because this builder does no per-part bookkeeping.
        val dedup = JSONObject()
            .put("linked", linked)
            .put("saved_bytes", savedBytes)
            .put("content_sha256", fileSha ?: JSONObject.NULL)
            .put("parts_total", 0)
            .put("parts_reused", 0)
        return JSONObject()
            .put("ok", true)
            .put("data", JSONObject().put("file", file).put("dedup", dedup))
    }

    /**
     * Non-integer and negative entries are dropped via optInt's -1 default. A null array gives an
     * empty list, which callers treat as nothing missing.
     */
    private fun parseMissingIndices(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        val out = ArrayList<Int>()
        for (i in 0 until arr.length()) arr.optInt(i, -1).takeIf { it >= 0 }?.let(out::add)
        return out
    }

    /**
     * A stored upload id is looked up only when the db, a non-blank session id and a non-negative
     * index are all present. Otherwise null leads to a fresh server session.
     */
    private fun getKnownUploadId(sessionDb: UploadSessionDb?, sessionId: String?, itemIndex: Int): String? {
        if (sessionDb == null || sessionId.isNullOrBlank() || itemIndex < 0) return null
        return sessionDb.getItemUploadId(sessionId, itemIndex)
    }

    // ---------- chunked / staged (init, put, status, complete, abort) ----------

    fun chunkedInit(
        prefs: SecurePrefs, name: String, sizeBytes: Long, mimeType: String,
        folderId: Int?, chunkSize: Int,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        // folder_id is always sent, as JSON null for root. uploadUriChunked reads chunk_size and
        // total_chunks back from the reply instead of relying on the requested size.
        val body = JSONObject()
            .put("name", name)
            .put("folder_id", folderId ?: JSONObject.NULL)
            .put("size_bytes", sizeBytes)
            .put("mime_type", mimeType)
            .put("chunk_size", chunkSize)
        if (!conflictPolicy.isNullOrBlank()) body.put("conflict_policy", conflictPolicy)
        if (replaceFileId != null && replaceFileId > 0) {
            body.put("replace_file_id", replaceFileId)
        }
        return dataObject(requestJson(prefs, "POST", "/api/v1/me/uploads", body))
    }

    /** Загрузить один чанк (тело — сырые байты, без base64). */
    fun chunkedPutChunk(
        prefs: SecurePrefs, uploadId: String, index: Int, bytes: ByteArray,
        timeoutMs: Int = 180_000,
    ): JSONObject {
        // The chunk index goes in the path and the body is the raw slice. The timeout defaults to
        // 180 s.
        val src = requestRaw(
            prefs, "PUT", "/api/v1/me/uploads/$uploadId/chunks/$index",
            bytes, "application/octet-stream", timeoutMs
        )
        return dataObject(src)
    }

    /** Статус сессии загрузки. */
    fun chunkedStatus(prefs: SecurePrefs, uploadId: String): JSONObject =
        dataObject(requestJson(prefs, "GET", "/api/v1/me/uploads/$uploadId", null))

    /**
     * Завершить сессию: mode=sync или async.
     */
    fun chunkedComplete(
        prefs: SecurePrefs, uploadId: String, mode: String = "sync",
        timeoutMs: Int = 120_000,
    ): JSONObject {
        // The JSON is serialised by hand and sent through requestRaw only to get a custom read
        // timeout (120 s). requestJson always uses openSigned's 60 s default.
        val body = JSONObject().put("mode", mode)
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        return dataObject(
            requestRaw(
                prefs, "POST", "/api/v1/me/uploads/$uploadId/complete",
                bytes, "application/json", timeoutMs
            )
        )
    }

    /** Прервать сессию (DELETE). */
    fun chunkedAbort(prefs: SecurePrefs, uploadId: String): JSONObject =
        dataObject(requestJson(prefs, "DELETE", "/api/v1/me/uploads/$uploadId", null))

    /**
     * Best-effort abort: errors are only logged.
     */
    fun abortUpload(prefs: SecurePrefs, uploadId: String?) {
        // A blank id does nothing, and errors are logged, never thrown. It can therefore run
        // inside catch blocks just before the original error is rethrown.
        if (uploadId.isNullOrBlank()) return
        try {
            chunkedAbort(prefs, uploadId)
        } catch (e: Exception) {
            AppLog.w("Не удалось прервать сессию $uploadId: ${e.message}")
        }
    }

    /**
     * The most times withNetworkPause will run its block.
     */
    private const val MAX_NETWORK_RETRIES = 8

    /** Завершить загрузку: файл из статуса, async complete или опрос фазы обработки. */
    private fun completeOrPoll(
        context: Context,
        prefs: SecurePrefs,
        uploadId: String,
        onPhase: ((String) -> Unit)?,
        onProgress: ((Int) -> Unit)?,
        isCancelled: () -> Boolean,
        fileSha: String?,
        size: Long,
    ): JSONObject {
        // Reports 99 here, which uploadUri's wrapper shows as 98.
        onPhase?.invoke("processing"); onProgress?.invoke(99)
        val status = withNetworkPause(context, prefs, onPhase, isCancelled) { chunkedStatus(prefs, uploadId) }
        // optString gives "" when there is no phase, and "" counts as unfinished below.
        val ingestPhase = status.optString("ingest_phase")
        val fileDone = status.optJSONObject("file")
        // Файл уже есть, а фаза не failed/queued/uploading/ready и не пустая.
        if (fileDone != null && ingestPhase != "failed" &&
            ingestPhase != "queued" && ingestPhase != "uploading" &&
            ingestPhase != "ready" && ingestPhase != ""
        ) {
            // A file counts as finished only with a phase outside failed, queued, uploading, ready
            // and "". "ready" itself is treated as unfinished and goes on to the complete step.
            onProgress?.invoke(100); onPhase?.invoke("done")
            return uploadResult(fileDone, fileSha)
        }
        // When status reports complete, an async complete request is sent. A "file" in that reply
        // ends the upload; otherwise the phase is polled.
        if (status.optBoolean("complete", false)) {
            val sub = withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedComplete(prefs, uploadId, mode = "async")
            }
            sub.optJSONObject("file")?.let { f ->
                onProgress?.invoke(100); onPhase?.invoke("done")
                return uploadResult(f, fileSha)
            }
        }
        return pollIngestPhase(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha)
    }

    /**
     * 1.5 s between polls with a 10-minute cap, which allows at most about 400 status reads.
     */
    private const val CHUNK_POLL_INTERVAL_MS = 1_500L
    private const val CHUNK_POLL_TIMEOUT_MS = 600_000L

    private fun pollIngestPhase(
        context: Context,
        prefs: SecurePrefs,
        uploadId: String,
        onPhase: ((String) -> Unit)?,
        onProgress: ((Int) -> Unit)?,
        isCancelled: () -> Boolean,
        fileSha: String?,
    ): JSONObject {
        // The deadline is wall-clock time. Time spent inside withNetworkPause waiting for the
        // network counts against it.
        val deadline = System.currentTimeMillis() + CHUNK_POLL_TIMEOUT_MS
        while (!isCancelled()) {
            val body = withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedStatus(prefs, uploadId)
            }
            val phase = body.optString("ingest_phase")
            val ingestError = body.optString("error")
            val file = body.optJSONObject("file")
            // Uses the same finished-phase rule as completeOrPoll. It is checked before the error
            // test, so a finished file is returned even if an error string is present.
            if (file != null && phase !in setOf("uploading", "queued", "failed", "ready", "")) {
                onProgress?.invoke(100)
                onPhase?.invoke("done")
                return uploadResult(file, fileSha)
            }
            // A failed phase or any non-blank error text ends polling with status 500, using the
            // server's text when there is one.
            if (phase == "failed" || ingestError.isNotBlank()) {
                throw ApiException(
                    ingestError.ifBlank { "Ошибка обработки файла" },
                    status = 500,
                )
            }
            // The deadline is checked only after a status read, so the latest status is always
            // examined before giving up with 504.
            if (System.currentTimeMillis() > deadline) {
                throw ApiException("Превышен таймаут обработки файла", status = 504)
            }
            onPhase?.invoke("processing")
            Thread.sleep(CHUNK_POLL_INTERVAL_MS)
        }
        // Reached only when isCancelled turns true between polls.
        throw ApiException("Загрузка отменена", status = 0, code = "cancelled")
    }

    /** Content-addressed dedup: parts by SHA-256, assemble, link. */
    private fun uploadUriCas(
        context: Context,
        prefs: SecurePrefs,
        uri: Uri,
        meta: UriMeta,
        folderId: Int?,
        onProgress: ((Int) -> Unit)?,
        onPhase: ((String) -> Unit)?,
        onCasStats: ((JSONObject) -> Unit)?,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        var sessionCreated = mutableSetOf<String>()
        var attempt = 1
        while (true) {
            try {
                if (attempt > 1) {
                    onPhase?.invoke("retrying")
                    onProgress?.invoke(1)
                    AppLog.i("CAS upload retry $attempt/3 for «${meta.name}»")
                }
                return uploadUriCasOnce(
                    context, prefs, uri, meta, folderId, onProgress, onPhase, onCasStats,
                    sessionCreated, conflictPolicy, replaceFileId,
                )
            } catch (e: FileChangedException) {
                val message = e.message.orEmpty()
                AppLog.i("CAS interrupted (file changed), attempt $attempt/3: $message")
                if (attempt >= 3) {
                    uploadUriCasReleaseSession(sessionCreated)
                    throw ApiException(
                        "Файл «${meta.name}» менялся во время выгрузки (3 попытки). $message",
                        status = 409,
                    )
                }
                if (attempt == 3) {
                    throw ApiException(
                        message.ifBlank { "Не удалось выгрузить файл" },
                    )
                }
                attempt++
            }
        }
    }

    /** Промежуточная статистика CAS: сколько частей переиспользовано и сколько уже выгружено. */
    private fun uploadUriCasOnceEmitDedupStats(
        onCasStats: ((JSONObject) -> Unit)?, partsTotal: Int, partsReused: Int,
        bytesReused: Long, fileSha: String, partsUploaded: Int,
    ) {
        // Emits interim content-addressed stats: linked is always false here, and parts_uploaded
        // grows with each finished part.
        onCasStats?.invoke(
            JSONObject().put("linked", false).put("parts_total", partsTotal).put("parts_reused", partsReused)
                .put("saved_bytes", bytesReused).put("content_sha256", fileSha).put("parts_uploaded", partsUploaded)
        )
    }

    /** Выгрузить одну недостающую часть CAS: прогресс 20..90 по отправленным байтам. */
    private fun uploadMissingChunk(
        chunks: List<FixedChunker.ChunkMeta>, context: Context, prefs: SecurePrefs, onPhase: ((String) -> Unit)?,
        sent: AtomicLong, casStatUploaded: AtomicInteger, onProgress: ((Int) -> Unit)?, missingBytes: Long,
        uri: Uri, meta: UriMeta, onCasStats: ((JSONObject) -> Unit)?, partsTotal: Int, partsReused: Int,
        bytesReused: Long, fileSha: String, idx: Int,
    ) {
        // The slice is read again and hashed before sending. A hash different from the one planned
        // during hashing means the file changed after planning.
        val chunk = chunks[idx]
        val bytes = readUriSlice(context, uri, chunk.offset, chunk.sizeBytes)
        if (FixedChunker.sha256Hex(bytes) != chunk.sha256) {
            throw FileChangedException("Файл «${meta.name}» изменился во время выгрузки.")
        }
        val t0 = System.nanoTime()
        withNetworkPause(context, prefs, onPhase) { uploadPart(prefs, chunk.sha256, bytes) }
        TransferGovernor.recordTransfer(bytes.size, (System.nanoTime() - t0) / 1e9)
        // Progress covers 20..90 by bytes sent. With missingBytes 10 MiB and 5 MiB sent, 20 +
        // 5*70/10 = 55.
        onProgress?.invoke((20 + sent.addAndGet(bytes.size.toLong()) * 70 / missingBytes).toInt())
        uploadUriCasOnceEmitDedupStats(
            onCasStats, partsTotal, partsReused, bytesReused, fileSha, casStatUploaded.incrementAndGet(),
        )
    }

    private fun uploadUriCasReleaseSession(
        sessionCreated: MutableSet<String>,
        keep: Set<String> = emptySet(),
    ) {
        val toReleaseOnly = sessionCreated.filterNot { it in keep }.toSet()
        sessionCreated.removeAll(toReleaseOnly)
    }

    private fun uploadUriCasOnce(
        context: Context,
        prefs: SecurePrefs,
        uri: Uri,
        initialMeta: UriMeta,
        folderId: Int?,
        onProgress: ((Int) -> Unit)?,
        onPhase: ((String) -> Unit)?,
        onCasStats: ((JSONObject) -> Unit)?,
        sessionCreated: MutableSet<String>,
        conflictPolicy: String? = null,
        replaceFileId: Int? = null,
    ): JSONObject {
        // Metadata is re-read at the start of every attempt. A zero-byte file has no parts to plan
        // and goes through the chunked session instead.
        val meta = queryUriMeta(context, uri)
        if (meta.size == 0L) return uploadUriChunked(context, prefs, uri, meta, folderId, onProgress, onPhase, onCasStats, conflictPolicy, replaceFileId)

        val sessionParams = uploadParams(prefs)
        // Uses the server's multipart_part_bytes when it lies within 1..64 MiB. 2 MiB is used as
        // is; 128 MiB or a missing value gives the 4 MiB default.
        val partSize = sessionParams.optLong(
            "multipart_part_bytes",
            DEFAULT_PART_SIZE.toLong(),
        ).let { value ->
            if (value in MIN_PART_SIZE..MAX_PART_SIZE) value.toInt()
            else DEFAULT_PART_SIZE
        }

        onPhase?.invoke("hashing")
        onProgress?.invoke(1)
        // planStream splits the stream into fixed parts, returning each part's offset, size and
        // hash plus the whole-file hash, and calls the guard while reading.
        val (chunks, fileSha) = try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FixedChunker.planStream(
                    BufferedInputStream(input),
                    meta.size,
                    partSize,
                    { progress: Int ->
                        onPhase?.invoke("hashing")
                        onProgress?.invoke(progress)
                    },
                    { uploadUriCasOnceGuard(context, uri, meta, "хэширования") },
                )
            } ?: throw ApiException("Не удалось открыть файл для чтения")
        } catch (e: IllegalStateException) {
            // An IllegalStateException from planning is treated as the file changing, so the
            // caller's change handling applies.
            throw FileChangedException(e.message ?: "Файл изменился во время хэширования.")
        }

        uploadUriCasOnceGuard(context, uri, meta, "проверки перед опросом")
        onPhase?.invoke("probing")
        onProgress?.invoke(16)

        // Mime type fallback chain: current meta, extension of the current name, then the initial
        // meta's values, then octet-stream.
        val mime = meta.mime ?: guessMime(meta.name) ?: initialMeta.mime
            ?: guessMime(initialMeta.name) ?: "application/octet-stream"

        // Probes with the full part list, so the reply can name which part indexes the server
        // lacks.
        val probe = byContentHash(prefs, fileSha, meta.size, partSize, chunks)
        if (probe.optBoolean("exists", false)) {
            val existing = probe.optJSONObject("file")
            // An existing file with the same name and folder, and not the replace target, ends the
            // upload with every part counted as reused.
            if (existing != null &&
                existing.optString("name") == meta.name &&
                jsonIntOrNull(existing, "folder_id") == folderId &&
                (replaceFileId == null || existing.optInt("id") != replaceFileId)
            ) {
                onProgress?.invoke(100)
                onPhase?.invoke("done")
                val uniqueChunks = chunks.map { chunk -> chunk.sha256.lowercase() }.toSet()
                sessionCreated.removeAll(sessionCreated.filterNot { it in uniqueChunks }.toSet())
                val dedup = JSONObject()
                    .put("linked", true)
                    .put("parts_total", chunks.size)
                    .put("parts_reused", chunks.size)
                    .put("saved_bytes", meta.size)
                    .put("content_sha256", fileSha)
                onCasStats?.invoke(dedup)
                return JSONObject()
                    .put("ok", true)
                    .put("data", JSONObject().put("file", existing).put("dedup", dedup))
            }
        }

        uploadUriCasOnceGuard(context, uri, meta, "проверки перед загрузкой")
        onPhase?.invoke("uploading")
        onProgress?.invoke(20)
        val missing = mutableListOf<Int>()
        // missing_parts holds part indexes into chunks. Indexes absent from it are counted as
        // already stored.
        probe.optJSONArray("missing_parts")?.let { arr ->
            for (i in 0 until arr.length()) missing.add(arr.optInt(i))
        }
        // coerceAtLeast(1) keeps the progress division defined when no part is missing.
        val missingBytes = missing.sumOf { chunks[it].sizeBytes.toLong() }.coerceAtLeast(1L)
        fun reusedChunks(): List<FixedChunker.ChunkMeta> = chunks.filterIndexed { i, _ -> i !in missing }
        val partsTotal = chunks.size
        // partsReused and bytesReused count the parts not listed as missing. For 10 parts with 3
        // missing, partsReused is 7.
        val partsReused = partsTotal - missing.size
        val bytesReused = reusedChunks().sumOf { it.sizeBytes.toLong() }
        val sent = AtomicLong(0)
        val casStatUploaded = AtomicInteger(0)
        uploadUriCasOnceEmitDedupStats(
            onCasStats, partsTotal, partsReused, bytesReused, fileSha, 0,
        )

        if (missing.isNotEmpty()) {
            // Only missing indexes are uploaded. With nothing missing, progress jumps straight to
            // 90.
            TransferGovernor.mapPool(missing) { idx ->
                uploadMissingChunk(
                    chunks, context, prefs, onPhase,
                    sent, casStatUploaded, onProgress, missingBytes, uri, meta,
                    onCasStats, partsTotal, partsReused, bytesReused, fileSha,
                    idx,
                )
            }
        } else {
            onProgress?.invoke(90)
        }

        uploadUriCasOnceGuard(context, uri, meta, "сборки на сервере")
        onPhase?.invoke("assembling")
        onProgress?.invoke(92)
        // The assemble list covers every part, reused or uploaded, in offset order, as {sha256,
        // size}.
        val parts = JSONArray()
        chunks.forEach { chunk ->
            parts.put(JSONObject().put("sha256", chunk.sha256).put("size", chunk.sizeBytes))
        }
        // A blank current name falls back to the name from the initial metadata.
        val assembleName = meta.name.takeIf { it.isNotBlank() } ?: initialMeta.name
        val result = assembleFile(
            prefs,
            assembleName,
            fileSha,
            meta.size,
            partSize,
            parts,
            mime,
            folderId,
            conflictPolicy,
            replaceFileId,
        )
        onProgress?.invoke(100)
        onPhase?.invoke("done")
        val sessionSha = chunks.map { it.sha256.lowercase() }.toSet()
        sessionCreated.removeAll(sessionCreated.filterNot { it in sessionSha }.toSet())
        AppLog.i("CAS загрузка «${meta.name}» завершена")
        val linked = false
        val dedup = JSONObject()
            .put("linked", linked)
            .put("parts_total", partsTotal)
            .put("parts_reused", partsReused)
            .put("saved_bytes", bytesReused)
            .put("content_sha256", fileSha)
        onCasStats?.invoke(dedup)
        // The assemble reply was already unwrapped by dataObject; this takes its "data" again if
        // present, else the reply itself.
        val payload = result.optJSONObject("data") ?: result
        return JSONObject()
            .put("ok", true)
            .put("data", JSONObject().put("file", payload).put("dedup", dedup))
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun uploadUriChunked(
        context: Context,
        prefs: SecurePrefs,
        uri: Uri,
        meta: UriMeta,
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
        fileSha: String? = null,
    ): JSONObject {
        // Re-reads the metadata at entry. A size different from the caller's meta means the file
        // changed before any chunk was sent.
        val baseline = queryUriMeta(context, uri)
        if (baseline.size != meta.size)
            throw FileChangedException(
                "Файл «${meta.name}» изменился до начала выгрузки.",
            )
        // Защита источника SAF: сверяем размер и mtime (если провайдер их
        // отдаёт) с метой, снятой перед началом выгрузки.
        fun guard(phase: String) {
            val now = queryUriMeta(context, uri)
            if (now.size != baseline.size)
                throw FileChangedException(
                    "Файл «${baseline.name}» изменился во время $phase (размер).",
                )
            // mtime is compared only when both readings are positive, as in uploadUriGuard.
            if (baseline.lastModified > 0L && now.lastModified > 0L &&
                now.lastModified != baseline.lastModified
            )
                throw FileChangedException(
                    "Файл «${baseline.name}» изменился во время $phase.",
                )
        }
        val mimeType = meta.mime ?: guessMime(meta.name)
            ?: "application/octet-stream"
        val fileSize = meta.size
        // The recommended size depends on the file size and the current speed estimate. It is used
        // only when a new session is created; a resumed session keeps the server's chunk size.
        val chunkSizeRecommended = pickChunkSize(fileSize, TransferGovernor.ewmaBps)
        onPhase?.invoke("uploading")

        // "" means no known session, which leads to chunkedInit below.
        var uploadId = getKnownUploadId(sessionDb, sessionId, itemIndex) ?: ""
        var chunkSize = chunkSizeRecommended
        var totalChunks = 0
        var missing: List<Int> = emptyList()

        // Возобновление сохранённой сессии, если сервер её ещё помнит.
        if (uploadId.isNotBlank()) {
            try {
                // Resuming: a stored session whose size_bytes differs from the current file is
                // aborted and replaced.
                val st = withNetworkPause(context, prefs, onPhase, isCancelled) { chunkedStatus(prefs, uploadId) }
                if (st.optLong("size_bytes", -1L) != fileSize) {
                    AppLog.w("Размер в сохранённой сессии $uploadId не совпадает, удаляем")
                    abortUpload(prefs, uploadId)
                    uploadId = ""
                } else {
                    // The server's chunk_size and total_chunks win. coerceAtLeast(1) keeps offsets
                    // and the progress division defined if they come back as 0.
                    chunkSize = st.optInt("chunk_size", chunkSizeRecommended).coerceAtLeast(1)
                    totalChunks = st.optInt("total_chunks", 1).coerceAtLeast(1)
                    missing = parseMissingIndices(st.optJSONArray("missing"))
                    // A session that is complete, or reports nothing missing, goes straight to
                    // completion without sending bytes.
                    if (st.optBoolean("complete", false) || missing.isEmpty()) {
                        return completeOrPoll(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha, fileSize)
                    }
                }
            } catch (e: Exception) {
                // 404 or 410 means the server no longer knows the session, so a new one is
                // started. Any other error propagates.
                if (e is ApiException && e.status in listOf(404, 410)) {
                    AppLog.w("Сохранённая сессия $uploadId истекла, начинаем новую")
                    uploadId = ""
                } else throw e
            }
        }

        if (uploadId.isBlank()) {
            // Checks the file again right before a new session is created.
            guard("инициализации")
            val init = withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedInit(
                    prefs,
                    meta.name,
                    fileSize,
                    mimeType,
                    folderId,
                    chunkSizeRecommended,
                    conflictPolicy,
                    replaceFileId,
                )
            }
            uploadId = init.optString("upload_id")
            chunkSize = init.optInt("chunk_size", chunkSizeRecommended).coerceAtLeast(1)
            totalChunks = init.optInt("total_chunks", 1).coerceAtLeast(1)
            // A reply without upload_id cannot be continued, so it fails before any chunk is read.
            if (uploadId.isBlank()) throw ApiException("Сервер не вернул upload_id")
            // A new session starts with every chunk pending. totalChunks 3 gives [0, 1, 2].
            missing = (0 until totalChunks).toList()
            // The id is stored so a later run can resume through getKnownUploadId. A failure to
            // store it is only logged and the upload continues.
            if (sessionDb != null && !sessionId.isNullOrBlank() && itemIndex >= 0) {
                try {
                    sessionDb.setItemUploadId(sessionId, itemIndex, uploadId)
                } catch (e: Exception) {
                    AppLog.w("Не удалось сохранить upload_id: ${e.message}")
                }
            }
        }

        // Chunks the server already had before this run; this is the base for the progress count.
        val uploadedParts = totalChunks - missing.size
        // The set and counters are concurrent types, so updates from the pool lambda stay
        // consistent if it runs on several threads.
        val uploadedIndices = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())
        val uploadedCount = AtomicInteger(0)
        // -1 never equals a real percentage, so the first computed value is always reported.
        val lastProgress = AtomicLong(-1L)

        var pending = missing.toMutableList()
        var retries = 0
        // Six waits of 1, 2, 4, 8, 15 and 30 s, about 60 s in total. The seventh transport failure
        // aborts the session.
        val maxTransportRetries = 6
        val backoffMs = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, 30_000)

        while (pending.isNotEmpty()) {
            if (isCancelled()) {
                abortUpload(prefs, uploadId)
                throw ApiException("Загрузка отменена", status = 0, code = "cancelled")
            }
            try {
                // Any exception from a chunk leaves mapPool and lands in the catch blocks below.
                // Chunks already accepted remain in uploadedIndices.
                TransferGovernor.mapPool(pending) { i ->
                    if (isCancelled())
                        throw ApiException("Загрузка отменена", status = 0, code = "cancelled")
                    // Byte range of chunk i. For a 10 MiB file with 4 MiB chunks, index 2 starts
                    // at 8 MiB and is 2 MiB long.
                    val offset = i * chunkSize.toLong()
                    val len = minOf(chunkSize.toLong(), fileSize - offset).toInt()
                    // The provider metadata is checked before every chunk, not every 8 MiB as in
                    // hashUri.
                    guard("выгрузки части")
                    val bytes = readUriSlice(context, uri, offset, len)
                    if (bytes.size != len)
                        throw FileChangedException(
                            "Файл «${baseline.name}» изменился во время выгрузки.",
                        )
                    val t0 = System.nanoTime()
                    try {
                        withNetworkPause(context, prefs, onPhase, isCancelled) {
                            chunkedPutChunk(prefs, uploadId, i, bytes)
                        }
                        // Each timing feeds TransferGovernor's speed estimate, which pickChunkSize
                        // reads. Failures are recorded with status 500.
                        TransferGovernor.recordTransfer(len, (System.nanoTime() - t0) / 1e9, true, 200)
                    } catch (e: Exception) {
                        TransferGovernor.recordTransfer(len, (System.nanoTime() - t0) / 1e9, false, 500)
                        throw e
                    }
                    uploadedIndices.add(i)
                    // Progress counts whole chunks. With 10 chunks, 3 present before and 2 sent
                    // now, 5*100/10 = 50. The value is capped at 99 until completion.
                    val done = uploadedParts + uploadedCount.incrementAndGet()
                    val pct = minOf(99, (done * 100L / totalChunks).toInt())
                    // getAndSet keeps concurrent workers from reporting the same percentage twice
                    // in a row.
                    if (lastProgress.getAndSet(pct.toLong()) != pct.toLong()) {
                        onProgress?.invoke(pct)
                    }
                }
                // mapPool returned normally, so every pending chunk was accepted and the loop
                // ends.
                pending.clear()
            } catch (e: FileChangedException) {
                // A changed source aborts the server session, since chunks already sent came from
                // the earlier content.
                abortUpload(prefs, uploadId)
                throw e
            } catch (e: Exception) {
                // Обрыв сети во время chunked-выгрузки — пауза с нарастающей
                // задержкой и возобновление из `missing` серверной сессии.
                if (isCancelled() || (e is ApiException && e.code == "cancelled")) {
                    abortUpload(prefs, uploadId)
                    throw if (e is ApiException) e
                    else ApiException("Загрузка отменена", status = 0, code = "cancelled")
                } else if (!NetworkPolicy.isTransportError(e)) {
                    abortUpload(prefs, uploadId)
                    throw e
                } else {
                    if (retries >= maxTransportRetries) {
                        abortUpload(prefs, uploadId)
                        throw e
                    }
                    // retries indexes the backoff table before it is incremented, so the first
                    // failure waits 1 s and the sixth waits 30 s.
                    val waitMs = backoffMs[retries]
                    retries++
                    AppLog.w("Ошибка сети при выгрузке чанка, пауза $waitMs мс: ${e.message}")
                    Thread.sleep(waitMs)
                    // Сервер мог уже принять часть чанков — спрашиваем статус и
                    // доливаем только отсутствующие.
                    try {
                        // This status call has no withNetworkPause wrapper. A transport error here
                        // is caught just below and handled with the local fallback.
                        val st = chunkedStatus(prefs, uploadId)
                        val serverMissing = parseMissingIndices(st.optJSONArray("missing"))
                        if (!st.optBoolean("complete", false) && serverMissing.isNotEmpty()) {
                            // Only chunks the server still misses and that were not accepted in
                            // this run are retried; then the outer loop starts again.
                            pending = serverMissing.filter { it !in uploadedIndices }.toMutableList()
                            continue
                        }
                        // The server reports the session complete or nothing missing, so the
                        // upload moves to completion.
                        return completeOrPoll(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha, fileSize)
                    } catch (statusError: Exception) {
                        // A non-transport failure of the status call aborts the session. A
                        // transport failure falls through to rebuild pending from uploadedIndices,
                        // covering all totalChunks indexes.
                        if (!NetworkPolicy.isTransportError(statusError)) {
                            abortUpload(prefs, uploadId)
                            throw statusError
                        }
                    }
                    // Статус недоступен из-за сети — недостающие = те чанки,
                    // что не попали во множество принятых (uploadedIndices).
                    pending = (0 until totalChunks).filter { it !in uploadedIndices }.toMutableList()
                }
            }
        }

        if (pending.isNotEmpty()) {
            abortUpload(prefs, uploadId)
            throw ApiException("Не удалось завершить chunked-загрузку")
        }

        // The upload is finished by completeOrPoll, which may still poll the server's processing
        // phase.
        return completeOrPoll(context, prefs, uploadId, onPhase, onProgress, isCancelled, fileSha, fileSize)
    }

    /** Читает один чанк из Uri и выгружает его на сервер (шаг chunk-upload). */
    private fun readUriChunkedStep(
        context: Context,
        uri: Uri,
        prefs: SecurePrefs,
        onPhase: (String) -> Unit,
        isCancelled: () -> Boolean,
        uploaded: MutableSet<Int>,
        done: AtomicInteger,
        onProgress: ((Int) -> Unit)?,
        alreadyDone: Int,
        partSize: Int,
        size: Long,
        total: Int,
        meta: UriMeta,
        uploadId: Ref.ObjectRef<String>,
        lastGuardOffset: AtomicLong,
        p: Int,
    ) {
        if (isCancelled()) {
            throw ApiException("Загрузка отменена", 0, "cancelled")
        }
        val offset = p.toLong() * partSize
        val now = lastGuardOffset.get()
        if ((offset - now >= 8L * 1024 * 1024 || p == 0) && lastGuardOffset.compareAndSet(now, offset)) {
            uploadUriChunkedGuard(context, uri, meta, "выгрузки")
        }
        val length = if (p == total - 1) (size - offset).toInt() else partSize
        if (length < 0) throw FileChangedException("Неверный размер чанка $p ($length)")
        val slice = readUriSlice(context, uri, offset, length)
        if (slice.size != length) throw FileChangedException("Файл изменился: чанк $p")
        val sliceSize = slice.size
        val timeoutMs = (sliceSize * 10L).coerceIn(60_000L, 600_000L).toInt()
        val startChunk = System.nanoTime()
        try {
            withNetworkPause(context, prefs, onPhase, isCancelled) {
                chunkedPutChunk(prefs, uploadId.element, p, slice, timeoutMs)
            }
            TransferGovernor.recordTransfer(
                bytes = sliceSize,
                tSec = (System.nanoTime() - startChunk) / 1_000_000_000.0,
                ok = true,
                status = 200,
            )
        } catch (e: Exception) {
            TransferGovernor.recordTransfer(
                bytes = sliceSize,
                tSec = (System.nanoTime() - startChunk) / 1_000_000_000.0,
                ok = false,
                status = if (e is ApiException) e.status else 500,
            )
            throw e
        }
        uploaded.add(p)
        val c = done.incrementAndGet()
        onProgress?.invoke(((alreadyDone + c) * 100) / total)
    }
    /** Потоковое скачивание: без чтения всего файла в RAM. */
    fun downloadFile(
        prefs: SecurePrefs,
        fileId: Int,
        dest: File,
        onProgress: ((Int) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
        context: Context? = null,
    ): File {
        // The transfer profile is applied only when a Context is given.
        context?.let { DeviceTransferProfile.apply(it) }
        dest.parentFile?.mkdirs()
        val path = "/api/v1/me/files/$fileId/content"
        AppLog.i("Скачивание file_id=$fileId → ${dest.absolutePath}")

        // Размер: через Range 0-0 и Content-Range
        var totalSize = 0L
        var useRange = false
        // For GET, openSigned writes no body, so the connection is not yet open. The Range header
        // can still be added here, and reading responseCode sends the request.
        val headConn = openSigned(prefs, "GET", path, ByteArray(0), null, 60_000)
        try {
            headConn.setRequestProperty("Range", "bytes=0-0")
            val code = headConn.responseCode
            // 206 means Range is honoured. A Content-Range of "bytes 0-0/10485760" gives totalSize
            // 10485760 via the trailing "/digits" group.
            if (code == 206) {
                useRange = true
                val cr = headConn.getHeaderField("Content-Range") ?: ""
                totalSize = Regex("/(\\d+)\\s*$").find(cr)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                // дочитать тело probe
                val probeBuf = ByteArray(TransferGovernor.ioChunkBytes)
                // Reads the probe body to its end before disconnecting.
                headConn.inputStream.use { input -> while (input.read(probeBuf) >= 0) { } }
                // A 206 without a readable total falls back to a single-stream download.
                if (totalSize <= 0) useRange = false
            } else if (code !in 200..299) {
                // Any non-2xx, non-206 code fails with the server's error text.
                throw apiException(readBody(headConn), code)
            } else {
                // сервер не поддержал Range — закрываем поток, файл скачается целиком ниже
                headConn.inputStream.use { }
            }
        } finally {
            headConn.disconnect()
        }

        // A server without Range support or without a known size gets the whole body in one
        // stream.
        if (!useRange || totalSize <= 0L) {
            // fallback: один поток на диск
            return downloadFileFull(prefs, path, fileId, dest, onProgress, isCancelled)
        }

        // Preallocate файл
        RandomAccessFile(dest, "rw").use { it.setLength(totalSize) }

        // Splits [0, totalSize) into inclusive ranges of rangeChunkBytes. For 10 MiB in 4 MiB
        // parts the ranges are 0–4194303, 4194304–8388607 and 8388608–10485759.
        val partSizeBytes = TransferGovernor.rangeChunkBytes
        val parts = mutableListOf<Part>()
        var start = 0L
        var idx = 0
        while (start < totalSize) {
            val end = minOf(totalSize - 1, start + partSizeBytes - 1)
            parts.add(Part(idx++, start, end))
            start = end + 1
        }
        val progressAccum = AtomicLong(0)
        val bufSize = TransferGovernor.ioChunkBytes

        try {
            // Each part uses its own connection and RandomAccessFile. The ranges do not overlap,
            // so no two parts write the same bytes of the preallocated file.
            TransferGovernor.mapPool(parts) { part ->
                if (isCancelled()) throw ApiException("Скачивание отменено")
                val partStarted = System.nanoTime()
                val conn = openSigned(prefs, "GET", path, ByteArray(0), null, 300_000)
                try {
                    conn.setRequestProperty("Range", "bytes=${part.start}-${part.end}")
                    val code = conn.responseCode
                    // 206 and any 2xx are accepted for a part.
                    if (code != 206 && code !in 200..299) {
                        throw apiException(readBody(conn), code)
                    }
                    val wrote = BufferedInputStream(conn.inputStream).use { input ->
                        RandomAccessFile(dest, "rw").use { raf ->
                            raf.seek(part.start)
                            val buf = ByteArray(bufSize)
                            var written = 0
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                raf.write(buf, 0, n)
                                written += n
                            }
                            written
                        }
                    }
                    TransferGovernor.recordTransfer(
                        bytes = wrote,
                        tSec = (System.nanoTime() - partStarted) / 1_000_000_000.0,
                        ok = true,
                        status = code,
                    )
                    // Progress grows by whole parts. The three parts of a 10 MiB file report 40,
                    // 80, then 100 in completion order.
                    val sofar = progressAccum.addAndGet(wrote.toLong())
                    val pct = minOf(100, ((sofar * 100) / totalSize).toInt())
                    onProgress?.invoke(pct)
                } finally {
                    conn.disconnect()
                }
            }
        } catch (e: Exception) {
            // On any failure or cancellation the partial file is deleted before the error is
            // rethrown.
            runCatching { dest.delete() }
            throw e
        }

        onProgress?.invoke(100)
        AppLog.i("Скачивание file_id=$fileId завершено (Range, $totalSize байт)")
        return dest
    }

    /** ZIP папки с сервера — один GET /archive. */
    fun downloadFolderArchive(
        prefs: SecurePrefs,
        folderId: Int,
        dest: File,
        onProgress: ((Int) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ): File {
        dest.parentFile?.mkdirs()
        val path = "/api/v1/me/folders/$folderId/archive"
        AppLog.i("Скачивание ZIP папки folder_id=$folderId → ${dest.absolutePath}")
        // 10-minute read timeout for the archive stream.
        val conn = openSigned(prefs, "GET", path, ByteArray(0), null, 600_000)
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                // The error text is read straight from errorStream; a missing or blank body
                // becomes an "HTTP <code>" message.
                val err = runCatching {
                    conn.errorStream?.bufferedReader()?.readText()
                }.getOrNull()?.takeIf { it.isNotBlank() }
                throw apiException(err ?: "HTTP $code при скачивании ZIP папки", code)
            }
            // Progress is reported only when Content-Length is positive. Otherwise only the final
            // 100 is sent.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { outp ->
                    val buf = ByteArray(TransferGovernor.ioChunkBytes)
                    var read: Int
                    var done = 0L
                    while (true) {
                        if (isCancelled()) throw ApiException("Скачивание отменено")
                        read = input.read(buf)
                        if (read < 0) break
                        outp.write(buf, 0, read)
                        done += read
                        if (total > 0) {
                            onProgress?.invoke(minOf(100, ((done * 100) / total).toInt()))
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        onProgress?.invoke(100)
        AppLog.i("ZIP папки folder_id=$folderId готов")
        return dest
    }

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
            if (code !in 200..299) throw apiException(readBody(conn), code)
            // total is null when the length is unknown, and then no intermediate progress is
            // reported.
            val total = conn.contentLengthLong.takeIf { it > 0 }
            var done = 0L
            conn.inputStream.buffered().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(TransferGovernor.ioChunkBytes)
                    while (true) {
                        // Cancellation deletes the partly written file before throwing.
                        if (isCancelled()) {
                            runCatching { dest.delete() }
                            throw ApiException("Скачивание отменено")
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total != null) onProgress?.invoke((done * 100 / total).toInt().coerceAtMost(100))
                    }
                }
            }
            onProgress?.invoke(100)
            AppLog.i("Скачивание file_id=$fileId завершено ($done байт)")
            return dest
        } finally {
            conn.disconnect()
        }
    }

    // --- профиль, превью, уведомления ---

    fun fetchProfile(prefs: SecurePrefs): UserProfile {
        // Unwraps twice, "data" then "user", falling back to the outer object at each step when
        // the key is missing.
        val root = requestJson(prefs, "GET", "/api/v1/me/profile", null)
        val data = root.optJSONObject("data") ?: root
        val user = data.optJSONObject("user") ?: data
        return parseUserProfile(user)
    }

    /** Сводка хранилища: суммарно и по типам. */
    fun fetchUserStorageBreakdown(prefs: SecurePrefs): StorageBreakdown {
        // Rows without a JSON object are skipped. Missing numbers read as 0, and a missing
        // saved_pct reads as NaN.
        val root = requestJson(prefs, "GET", "/api/v1/me/quota/breakdown", null)
        val data = root.optJSONObject("data") ?: root
        val arr = data.optJSONArray("by_type")
        val rows = mutableListOf<StorageBreakdownRow>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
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
        // The display name is trimmed before sending. The reply is unwrapped like fetchProfile.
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
        // The whole avatar is read into memory. A non-2xx code throws with the server's error
        // text.
        val conn = openSigned(prefs, "GET", "/api/v1/me/avatar", ByteArray(0), null, timeoutMs = 60_000)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw apiException(readBody(conn), code)
            return conn.inputStream.buffered().use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    fun uploadAvatar(prefs: SecurePrefs, bytes: ByteArray, mimeType: String): UserProfile {
        // "image/jpg" and variants such as "image/JPG; q=1" are sent as image/jpeg. A blank type
        // becomes octet-stream; anything else is sent unchanged.
        val ct = when {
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
        // since_id is added only when positive, so the default 0 fetches the latest page.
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
        // An empty id list sends no request.
        if (ids.isEmpty()) return
        val json = JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } })
        requestJson(prefs, "POST", "/api/v1/me/notifications/read", json)
    }

    fun fetchPreviewText(prefs: SecurePrefs, fileId: Int): TextPreview {
        val root = requestJson(prefs, "GET", "/api/v1/me/files/$fileId/preview", null)
        val data = root.optJSONObject("data") ?: root
        // Defaults when keys are missing: empty content, not truncated, UTF-8, text/plain.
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
            // Thumbnail bytes are read fully into memory, like the avatar.
            return conn.inputStream.buffered().use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    fun getPlayback(prefs: SecurePrefs, fileId: Int): PlaybackInfo {
        val root = requestJson(prefs, "GET", "/api/v1/me/files/$fileId/playback", null)
        val data = root.optJSONObject("data") ?: root
        // Defaults: mode "original", empty status, head limit 60 s. duration_sec becomes null when
        // missing or JSON null.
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

    /**
     * Downloads the full response body of a signed GET request into [dest].
     */
    fun downloadSignedPathToFile(
        prefs: SecurePrefs,
        pathWithQuery: String,
        dest: File,
        timeoutMs: Int
    ): File {
        // The body is copied to dest only after a 2xx code, so a failed request does not create
        // the parent directories.
        val conn = openSigned(prefs, "GET", pathWithQuery, ByteArray(0), null, timeoutMs)
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw apiException(readBody(conn), code)
            }
            dest.parentFile?.mkdirs()
            conn.inputStream.buffered().use { inp ->
                FileOutputStream(dest).use { out -> inp.copyTo(out) }
            }
            return dest
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 1536 gives "1.5 KB" and 3 GiB gives "3.00 GB". String.format uses the default locale, so the
     * decimal separator follows it.
     */
    fun formatBytes(n: Long): String {
        val b = n.toDouble()
        return when {
            b < 1024 -> "$n B"
            b < 1024 * 1024 -> String.format("%.1f KB", b / 1024)
            b < 1024 * 1024 * 1024 -> String.format("%.1f MB", b / (1024 * 1024))
            else -> String.format("%.2f GB", b / (1024 * 1024 * 1024))
        }
    }

    /**
     * Rounds half away from zero by adding half a unit. 1536 gives (1536+512)/1024 = 2 КБ, 1535
     * gives 1 КБ, and -1536 gives -2 КБ.
     */
    fun formatBytesWhole(n: Long): String {
        val a = kotlin.math.abs(n)
        val kb = 1024L
        val mb = kb * 1024
        val gb = mb * 1024
        val tb = gb * 1024
        return when {
            a >= tb -> "${(n + if (n >= 0) tb/2 else -(tb/2)) / tb} ТБ"
            a >= gb -> "${(n + if (n >= 0) gb/2 else -(gb/2)) / gb} ГБ"
            a >= mb -> "${(n + if (n >= 0) mb/2 else -(mb/2)) / mb} МБ"
            a >= kb -> "${(n + if (n >= 0) kb/2 else -(kb/2)) / kb} КБ"
            else -> "$n Б"
        }
    }

    /**
     * hasAvatar comes from the boolean "avatar" key. role defaults to "user".
     */
    private fun parseUserProfile(o: JSONObject): UserProfile = UserProfile(
        id = o.optInt("id"),
        email = o.optString("email"),
        displayName = o.optString("display_name"),
        role = o.optString("role", "user"),
        hasAvatar = o.optBoolean("avatar")
    )

    /**
     * Defaults: name "upload.bin", size -1 (unknown) and lastModified 0 (unknown). Columns the
     * provider does not expose keep these values.
     */
    private fun queryUriMeta(context: Context, uri: Uri): UriMeta {
        var name = "upload.bin"
        var size = -1L
        var last = 0L
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val ci = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val si = c.getColumnIndex(OpenableColumns.SIZE)
            val li = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            if (c.moveToFirst()) {
                if (ci >= 0) c.getString(ci)?.let { name = it }
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                if (li >= 0 && !c.isNull(li)) last = c.getLong(li)
            }
        }
        // With no size from the provider, the whole stream is read just to count bytes. This is a
        // full extra pass over the content.
        if (size < 0) {
            // Size unknown from the provider: count the bytes by reading the stream
            context.contentResolver.openInputStream(uri)?.use { input ->
                var total = 0L
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                }
                size = total
            } ?: throw ApiException("Не удалось определить размер файла", 0)
        }
        // The mime type comes from the ContentResolver and may be null. Callers fall back to
        // guessMime.
        val mime = context.contentResolver.getType(uri)
        return UriMeta(sanitizeName(name), size, mime, last)
    }

    /**
     * A length of zero or below returns an empty array without opening the file.
     */
    private fun readUriSlice(context: Context, uri: Uri, offset: Long, length: Int): ByteArray {
        if (length <= 0) return ByteArray(0)
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw ApiException("Не удалось открыть файл для чтения", 0)
        pfd.use { parcel ->
            FileInputStream(parcel.fileDescriptor).use { fis ->
                fis.channel.position(offset)
                // Reads in a loop because a single read may return fewer bytes than asked. A
                // stream that ends before length bytes throws FileChangedException.
                val buf = ByteArray(length)
                var read = 0
                while (read < buf.size) {
                    val n = fis.read(buf, read, buf.size - read)
                    if (n < 0) break
                    read += n
                }
                if (read != buf.size) {
                    throw FileChangedException(
                        "Не удалось прочитать блок файла (файл изменился?)."
                    )
                }
                return buf
            }
        }
    }

    /**
     * Slashes and backslashes become "_", so "a/b.txt" becomes "a_b.txt". A blank result becomes
     * "upload.bin", and names are cut to 255 characters.
     */
    private fun sanitizeName(name: String): String {
        val bad = Regex("[\\\\/]")
        val n = name.replace(bad, "_").trim()
        return n.ifBlank { "upload.bin" }.take(255)
    }

    /**
     * Only the text after the last dot is used, lower-cased: "x.TAR.GZ" gives "gz". A name without
     * a dot gives null.
     */
    private fun guessMime(name: String): String? {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isBlank()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /**
     * Returns the "data" object when present, otherwise the reply itself, so wrapped and flat
     * replies are read the same way.
     */
    private fun dataObject(root: JSONObject): JSONObject = root.optJSONObject("data") ?: root

    /**
     * Any value other than "folder" maps to "files".
     */
    private fun resourceKind(resourceType: String): String =
        when (resourceType) {
            "folder" -> "folders"
            else -> "files"
        }

    /**
     * Returns null for a missing key, JSON null, a blank value or the literal text "null".
     */
    private fun jsonString(o: JSONObject, key: String): String? {
        if (o.isNull(key)) return null
        val v = o.optString(key)
        return if (v.isNullOrBlank() || v == "null") null else v
    }

    /**
     * A missing key or JSON null gives null. A non-numeric value gives 0 through optInt.
     */
    private fun jsonIntOrNull(o: JSONObject, key: String): Int? {
        if (o.isNull(key)) return null
        return o.optInt(key)
    }

    private fun parseTreeFolder(o: JSONObject): TreeFolder = TreeFolder(
        id = o.optInt("id"),
        name = o.optString("name"),
        parentId = jsonIntOrNull(o, "parent_id"),
        hasShares = o.optBoolean("has_shares"),
        isFavorite = o.optBoolean("is_favorite"),
        createdAt = jsonString(o, "created_at"),
        updatedAt = jsonString(o, "updated_at")
    )

    private fun parseTreeFile(o: JSONObject): TreeFile = TreeFile(
        id = o.optInt("id"),
        name = o.optString("name"),
        sizeBytes = o.optLong("size_bytes"),
        mimeType = jsonString(o, "mime_type"),
        folderId = jsonIntOrNull(o, "folder_id"),
        hasShares = o.optBoolean("has_shares"),
        isFavorite = o.optBoolean("is_favorite"),
        createdAt = jsonString(o, "created_at"),
        updatedAt = jsonString(o, "updated_at")
    )

    /**
     * blocks is null when the reply has no "blocks" object.
     */
    private fun parseFileInfo(o: JSONObject): FileInfoFile {
        val blocksJson = o.optJSONObject("blocks")
        return FileInfoFile(
            id = o.optInt("id"),
            name = o.optString("name"),
            sizeBytes = o.optLong("size_bytes"),
            mimeType = jsonString(o, "mime_type"),
            contentSha256 = jsonString(o, "content_sha256"),
            storageKey = jsonString(o, "storage_key"),
            folderId = jsonIntOrNull(o, "folder_id"),
            hasShares = o.optBoolean("has_shares"),
            createdAt = jsonString(o, "created_at"),
            updatedAt = jsonString(o, "updated_at"),
            storageMode = jsonString(o, "storage_mode"),
            blocks = blocksJson?.let { parseFileInfoBlocks(it) },
        )
    }

    private fun parseFileInfoBlocks(o: JSONObject): FileInfoBlocks {
        val compressions = mutableListOf<String>()
        o.optJSONArray("compressions")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Compression names are trimmed, and blank entries are dropped.
                arr.optString(i)?.trim()?.takeIf { it.isNotBlank() }?.let { compressions.add(it) }
            }
        }
        val items = mutableListOf<FileInfoBlockItem>()
        o.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                items.add(
                    FileInfoBlockItem(
                        seq = item.optInt("seq"),
                        sizeBytes = item.optLong("size_bytes"),
                        compressedSizeBytes = item.optLong("compressed_size_bytes"),
                        compression = jsonString(item, "compression"),
                        contentSha256 = jsonString(item, "content_sha256"),
                        refCount = item.optInt("ref_count"),
                    )
                )
            }
        }
        return FileInfoBlocks(
            count = o.optInt("count"),
            logicalBytes = o.optLong("logical_bytes"),
            physicalBytes = o.optLong("physical_bytes"),
            compressions = compressions,
            deduplicatedCount = o.optInt("deduplicated_count"),
            items = items,
        )
    }

    /**
     * type falls back to the array kind the item was listed under when the item has no type field.
     */
    private fun parseTrashItem(o: JSONObject, fallbackType: String): TrashItem = TrashItem(
        id = o.optInt("id"),
        type = o.optString("type").ifBlank { fallbackType },
        name = o.optString("name"),
        parentId = jsonIntOrNull(o, "parent_id"),
        folderId = jsonIntOrNull(o, "folder_id"),
        sizeBytes = o.optLong("size_bytes"),
        mimeType = jsonString(o, "mime_type"),
        deletedAt = jsonString(o, "deleted_at"),
        trashPurgeAfter = jsonString(o, "trash_purge_after"),
        createdAt = jsonString(o, "created_at"),
        updatedAt = jsonString(o, "updated_at")
    )

    private fun parseShareList(arr: JSONArray): List<ShareInfo> {
        val out = mutableListOf<ShareInfo>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { out.add(parseShareInfo(it)) }
        }
        return out
    }

    /**
     * The three permission flags default to true when missing. maxDownloads is null when missing
     * or JSON null.
     */
    private fun parseShareInfo(o: JSONObject): ShareInfo = ShareInfo(
        id = o.optInt("id"),
        resourceType = o.optString("resource_type"),
        resourceId = o.optInt("resource_id"),
        publicId = jsonString(o, "public_id"),
        token = jsonString(o, "token"),
        url = jsonString(o, "url"),
        urlPath = jsonString(o, "url_path"),
        hasPassword = o.optBoolean("has_password"),
        expiresAt = jsonString(o, "expires_at"),
        maxDownloads = jsonIntOrNull(o, "max_downloads"),
        downloadCount = o.optInt("download_count"),
        allowInternal = o.optBoolean("allow_internal", true),
        allowExternal = o.optBoolean("allow_external", true),
        allowDownload = o.optBoolean("allow_download", true),
        revokedAt = jsonString(o, "revoked_at"),
        createdAt = jsonString(o, "created_at")
    )

    private fun parseVersionList(arr: JSONArray): List<FileVersion> {
        val out = mutableListOf<FileVersion>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                FileVersion(
                    id = o.optInt("id"),
                    fileId = o.optInt("file_id"),
                    major = o.optInt("major"),
                    minor = o.optInt("minor"),
                    label = o.optString("label"),
                    sizeBytes = o.optLong("size_bytes"),
                    mimeType = jsonString(o, "mime_type"),
                    contentSha256 = jsonString(o, "content_sha256"),
                    createdBy = o.optInt("created_by"),
                    createdByEmail = jsonString(o, "created_by_email"),
                    createdAt = jsonString(o, "created_at")
                )
            )
        }
        return out
    }

    private fun parseGrantList(arr: JSONArray): List<AclGrant> {
        val out = mutableListOf<AclGrant>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(parseAclGrant(o))
        }
        return out
    }

    /**
     * lastModified 0 means the provider gave no mtime, and the guards then skip the mtime
     * comparison.
     */
    private data class UriMeta(val name: String, val size: Long, val mime: String?, val lastModified: Long = 0L)

    /**
     * id is null when missing or JSON null. inherit defaults to true.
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
         * A null body sends zero bytes with no Content-Type. Non-GET methods still open an output
         * stream in openSigned.
         */
        val bodyBytes = body?.toString()?.toByteArray()
            ?: ByteArray(0)
        val conn = openSigned(
            prefs, method, pathWithQuery, bodyBytes,
            contentType = if (body != null) "application/json" else null,
        )
        try {
            // The body is read once, before the code check, so error replies can be parsed by
            // apiException.
            val code = conn.responseCode; val text = readBody(conn)
            if (code !in 200..299) throw apiException(text, code)
            // A blank 2xx body is parsed as "{}".
            val json = JSONObject(text.ifBlank { "{}" })
            // A reply with "ok": false fails even on a 2xx status. A reply without an "ok" key
            // passes.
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
        // Like requestJson, but takes raw bytes, an explicit Content-Type and a custom read
        // timeout.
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
        // A trailing slash on the server URL is trimmed, so the base plus "/api/..." never yields
        // a double slash.
        val base = prefs.serverUrl.trimEnd('/')
        if (base.isBlank()) throw ApiException("Не задан URL сервера")
        val token = prefs.deviceToken
        val secret = prefs.deviceSecret
        // Both the device token and the secret are needed before any request is opened.
        if (token.isNullOrBlank() || secret.isNullOrBlank()) {
            throw ApiException("Устройство не привязано")
        }
        // Only the path without the query string is signed, while the full path with query goes
        // into the URL.
        val path = pathWithQuery.substringBefore('?')
        val url = URL(base + pathWithQuery)
        // Содержимое файлов, превью, миниатюры, производные и аватар отдаются
        // не как JSON, поэтому для них Accept — ACCEPT_ANY.
        val accept = if (method.equals("GET", true) &&
            (pathWithQuery.contains("/content") || pathWithQuery.contains("/preview") ||
                pathWithQuery.contains("/thumb") || pathWithQuery.contains("/derivative") ||
                pathWithQuery.endsWith("/avatar"))) ACCEPT_ANY
            else "application/json"
        // Connection timeout is fixed at 30 s; the read timeout comes from the caller.
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method.uppercase()
        conn.setRequestProperty("Accept", accept)
        if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
        conn.connectTimeout = 30_000
        conn.readTimeout = timeoutMs
        conn.doInput = true
        // GET/HEAD не имеют тела — иначе HttpURLConnection превратит GET в POST.
        // Для остальных методов тело пишется даже нулевой длины.
        val bodyless = method.uppercase() == "GET" || method.uppercase() == "HEAD"
        // Non-GET/HEAD methods always open an output stream, even for an empty body.
        if (!bodyless) conn.doOutput = true
        // Signature headers are computed over method, path, body bytes, token, secret and install
        // id. They are set before the body is written.
        RequestSigner.sign(method, path, body, token, secret, prefs.installId)
            .forEach { (k, v) -> conn.setRequestProperty(k, v) }
        // Writing the body sends the request for non-GET methods. Headers added after this point
        // no longer take effect.
        if (conn.doOutput) conn.outputStream.use { it.write(body) }
        return conn
    }

    private fun readBody(conn: HttpURLConnection): String {
        // For non-2xx codes errorStream is used, falling back to inputStream when errorStream is
        // null. A null stream reads as "".
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    private fun parseError(text: String, code: Int): String =
        apiException(text, code).message ?: "HTTP $code"

    /**
     * A JSON error body gives the message from error, message, the raw text or "HTTP <code>", in
     * that order; the code comes from code or error_code. Extra fields existing, content_twins and
     * content_sha256 are kept. A non-JSON body becomes the message itself.
     */
    private fun apiException(text: String, code: Int): ApiException = runCatching {
        val j = JSONObject(text)
        val msg = j.optString("error").ifBlank { j.optString("message") }.ifBlank { text.ifBlank { "HTTP $code" } }
        val errCode = j.optString("code").ifBlank { j.optString("error_code") }.ifBlank { null }
        ApiException(msg, code, errCode, j.optJSONObject("existing"),
            j.optJSONArray("content_twins"), j.optString("content_sha256").ifBlank { null })
    }.getOrElse { ApiException(text.ifBlank { "HTTP $code" }, code) }
}
