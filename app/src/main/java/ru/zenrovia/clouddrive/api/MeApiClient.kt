package ru.zenrovia.clouddrive.api

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.FixedChunker

object MeApiClient {

    /**
     * 5L * 1024 * 1024 * 1024 = 5368709120, the same value as SIZE_5GB. The L keeps the product
     * from overflowing Int.
     */
    const val UPLOAD_MAX_BYTES_ANDROID: Long = 5L * 1024 * 1024 * 1024 // 5 GiB

    private const val ACCEPT_JSON = "application/json"
    private val ACCEPT_ANY = "*/*"

    /**
     * Sizes are binary: 1048576 = 2^20 (1 MiB), and 67108864 = 64 × 2^20.
     */
    private const val CHUNK_1MB = 1048576
    private const val CHUNK_4MB = 4194304
    private const val CHUNK_8MB = 8388608
    private const val CHUNK_16MB = 16777216
    private const val CHUNK_32MB = 33554432
    private const val CHUNK_64MB = 67108864
    private const val MIN_CHUNK = 1048576
    private const val MAX_CHUNK = 67108864
    private const val DEFAULT_PART_SIZE = 4194304
    private const val MIN_PART_SIZE = 1048576
    private const val MAX_PART_SIZE = 67108864
    /**
     * These are bytes per second: 1048576 is 1 MiB/s, and 52428800 = 50 × 1048576 is 50 MiB/s.
     */
    private const val SLOW_BPS = 1048576L
    private const val FAST_BPS = 52428800L
    private const val SIZE_64MB = 67108864L
    private const val SIZE_512MB = 536870912L
    /**
     * 2147483648 = 2^31 is one past Int.MAX_VALUE, so these sizes must be Long.
     */
    private const val SIZE_2GB = 2147483648L
    private const val SIZE_5GB = 5368709120L

    /** GET `/api/v1/me/tree?parent_id=` — `parent_id` omitted for root. */
    fun fetchTree(prefs: SecurePrefs, parentId: Int? = null): TreeResult {
        val qs = if (parentId != null) {
            "?parent_id=" + URLEncoder.encode(parentId.toString(), "UTF-8")
        } else ""
        val root0 = requestJson(prefs, "GET", "/api/v1/me/tree$qs", null)
        // The tree response may arrive wrapped in a "data" envelope or bare, so fall back to the
        // top-level object when "data" is absent.
        val root = root0.optJSONObject("data") ?: root0

        val folders = mutableListOf<TreeFolder>()
        root.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Array entries that are not JSON objects are skipped silently, so the list may be
                // shorter than the array.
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

        // Without a quota object both usedBytes and quotaBytes become 0, so a quota of 0 means
        // "unknown", not "full".
        val q = root.optJSONObject("quota")
        // A missing or null parent_id means the listing is of the root.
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
        val body = JSONObject()
            .put("name", name)
            .put("parent_id", if (parentId == null) JSONObject.NULL else parentId)
        val data = dataObject(requestJson(prefs, "POST", "/api/v1/me/folders", body))
        // A response without "folder" throws ApiException, so callers never receive a placeholder
        // folder.
        val o = data.optJSONObject("folder")
            ?: throw ApiException("Сервер не вернул folder")
        return parseTreeFolder(o)
    }

    /** PATCH `/api/v1/me/folders/{id}` rename. */
    fun renameFolder(prefs: SecurePrefs, id: Int, name: String): TreeFolder {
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
        // An explicit JSON null moves the folder to the root. A plain null would drop the key and
        // the PATCH would not move anything.
        if (parentId == null) body.put("parent_id", JSONObject.NULL) else body.put("parent_id", parentId)
        val data = dataObject(requestJson(prefs, "PATCH", "/api/v1/me/folders/$id", body))
        val o = data.optJSONObject("folder")
            ?: throw ApiException("Сервер не вернул folder")
        return parseTreeFolder(o)
    }

    /** PATCH `/api/v1/me/files/{id}` — перенос в другую папку (folder_id, null = корень). */
    fun moveFile(prefs: SecurePrefs, id: Int, folderId: Int?): TreeFile {
        val body = JSONObject()
        // The same explicit-null rule applies: JSON null for folder_id moves the file to the root.
        if (folderId == null) body.put("folder_id", JSONObject.NULL) else body.put("folder_id", folderId)
        val data = dataObject(requestJson(prefs, "PATCH", "/api/v1/me/files/$id", body))
        val o = data.optJSONObject("file")
            ?: throw ApiException("Сервер не вернул file")
        return parseTreeFile(o)
    }

    /** GET `/api/v1/me/files/{id}/info` — метаданные файла. */
    fun fetchFileInfo(prefs: SecurePrefs, fileId: Int): FileInfo {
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
        val root = dataObject(requestJson(prefs, "GET", "/api/v1/me/trash", null))
        val folders = mutableListOf<TrashItem>()
        root.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { folders.add(parseTrashItem(it, "folder")) }
        }
        val files = mutableListOf<TrashItem>()
        root.optJSONArray("files")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { files.add(parseTrashItem(it, "file")) }
        }
        // The retention period falls back to 30 days when the server omits retention_days.
        return TrashResult(folders, files, retentionDays = root.optInt("retention_days", 30))
    }

    /**
     * Restores POST an empty JSON object as the body, while purges send no body.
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
        val body = JSONObject()
            .put("name", name)
            .put("content_sha256", contentSha256)
            .put("size_bytes", sizeBytes)
            .put("part_size", partSize)
            .put("parts", parts)
            .put("mime_type", mimeType)
        if (folderId != null) body.put("folder_id", folderId)
        // A null or blank policy is omitted, so the server applies its own default.
        if (!conflictPolicy.isNullOrBlank()) body.put("conflict_policy", conflictPolicy)
        // A replaceFileId of 0 or below is treated as "not set" and is not sent.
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
        val body = JSONObject()
            .put("content_sha256", contentSha256)
            .put("size_bytes", sizeBytes)
        // This endpoint names the field part_size_bytes, while assemble uses part_size. A partSize
        // of 0 or less omits it.
        if (partSize > 0) body.put("part_size_bytes", partSize)
        if (parts.isNotEmpty()) {
            val arr = JSONArray()
            // Each chunk is sent as only its sha256 and size, in list order. An empty list omits
            // "parts" entirely.
            for (c in parts) arr.put(JSONObject().put("sha256", c.sha256).put("size_bytes", c.sizeBytes))
            body.put("parts", arr)
        }
        return dataObject(requestJson(prefs, "POST", "/api/v1/me/files/by-content", body))
    }

    /**
     * POST /api/v1/me/files/parts?expected_sha=<hex> — загрузка одной части.
     */
    fun uploadPart(prefs: SecurePrefs, expectedSha: String, bytes: ByteArray): JSONObject {
        // The hash travels in the query string, so it is URL-encoded. The body carries only the
        // raw part bytes as application/octet-stream.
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
        val body = JSONObject()
            .put("name", name)
            .put("content_sha256", contentSha256)
            .put("size_bytes", sizeBytes)
            .put("mime_type", mimeType)
        if (folderId != null) body.put("folder_id", folderId)
        if (!conflictPolicy.isNullOrBlank()) body.put("conflict_policy", conflictPolicy)
        // The optional-field rules match assembleFile: no folder_id for null, no blank policy, no
        // replace id at or below 0.
        if (replaceFileId != null && replaceFileId > 0) body.put("replace_file_id", replaceFileId)
        return dataObject(
            requestJson(prefs, "POST", "/api/v1/me/files/link-content", body),
        )
    }

    /** GET `/api/v1/me/favorites` → `{ folders: [...], files: [...] }`. */
    fun listFavorites(prefs: SecurePrefs): FavoritesResult {
        val data = dataObject(requestJson(prefs, "GET", "/api/v1/me/favorites", null))
        val folders = mutableListOf<FavoriteItem>()
        data.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped.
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

}
