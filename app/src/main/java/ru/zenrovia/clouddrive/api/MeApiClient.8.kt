package ru.zenrovia.clouddrive.api

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.FileChangedException

object MeApiClient {

    /**
     * Downloads the full response body of a signed GET request into [dest].
     */
    fun downloadSignedPathToFile(
        prefs: SecurePrefs,
        pathWithQuery: String,
        dest: File,
        timeoutMs: Int
    ): File {
        val conn = openSigned(prefs, "GET", pathWithQuery, ByteArray(0), null, timeoutMs)
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                // The error body is read here, before disconnect in finally closes the connection.
                throw apiException(readBody(conn), code)
            }
            dest.parentFile?.mkdirs()
            // FileOutputStream truncates any existing dest, so a partial earlier download is
            // overwritten, not appended to.
            conn.inputStream.buffered().use { inp ->
                FileOutputStream(dest).use { out -> inp.copyTo(out) }
            }
            return dest
        } finally {
            conn.disconnect()
        }
    }

    fun formatBytes(n: Long): String {
        val b = n.toDouble()
        return when {
            b < 1024 -> "$n B"
            // String.format uses the default locale, so the decimal separator may be a comma. For
            // example, 1536 gives "1.5 KB" or "1,5 KB".
            b < 1024 * 1024 -> String.format("%.1f KB", b / 1024)
            b < 1024 * 1024 * 1024 -> String.format("%.1f MB", b / (1024 * 1024))
            else -> String.format("%.2f GB", b / (1024 * 1024 * 1024))
        }
    }

    fun formatBytesWhole(n: Long): String {
        val a = kotlin.math.abs(n)
        val kb = 1024L
        val mb = kb * 1024
        val gb = mb * 1024
        val tb = gb * 1024
        return when {
            // Rounds half away from zero by adding half a unit before the integer division: 1536
            // gives (1536 + 512) / 1024 = 2 КБ, -1536 gives -2 КБ, and 1535 gives 1 КБ.
            a >= tb -> "${(n + if (n >= 0) tb/2 else -(tb/2)) / tb} ТБ"
            a >= gb -> "${(n + if (n >= 0) gb/2 else -(gb/2)) / gb} ГБ"
            a >= mb -> "${(n + if (n >= 0) mb/2 else -(mb/2)) / mb} МБ"
            a >= kb -> "${(n + if (n >= 0) kb/2 else -(kb/2)) / kb} КБ"
            else -> "$n Б"
        }
    }

    private fun parseUserProfile(o: JSONObject): UserProfile = UserProfile(
        id = o.optInt("id"),
        email = o.optString("email"),
        displayName = o.optString("display_name"),
        role = o.optString("role", "user"),
        avatar = o.optBoolean("avatar")
    )

    private fun queryUriMeta(context: Context, uri: Uri): UriMeta {
        var name = "upload.bin"
        var size = -1L
        // Stays 0 when the provider has no last-modified column or its value is null.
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
        // A size of -1 means the provider gave none. The whole stream is then read once just to
        // count its bytes, which costs a full pass over large files. A null stream ends in
        // ApiException.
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
        val mime = context.contentResolver.getType(uri)
        return UriMeta(sanitizeName(name), size, mime, last)
    }

    private fun readUriSlice(context: Context, uri: Uri, offset: Long, length: Int): ByteArray {
        // Zero or negative length returns an empty array without opening the file.
        if (length <= 0) return ByteArray(0)
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw ApiException("Не удалось открыть файл для чтения", 0)
        pfd.use { parcel ->
            FileInputStream(parcel.fileDescriptor).use { fis ->
                fis.channel.position(offset)
                val buf = ByteArray(length)
                var read = 0
                // A single read may return fewer bytes than asked, so this loops until the buffer
                // is full or the stream ends.
                while (read < buf.size) {
                    val n = fis.read(buf, read, buf.size - read)
                    if (n < 0) break
                    read += n
                }
                // A short read means the source ended before offset + length, so the content no
                // longer matches the size taken earlier, and the caller gets FileChangedException
                // instead of a truncated block.
                if (read != buf.size) {
                    throw FileChangedException(
                        "Не удалось прочитать блок файла (файл изменился?)."
                    )
                }
                return buf
            }
        }
    }

    private fun sanitizeName(name: String): String {
        // Forward and back slashes become "_", so the name cannot carry path separators. For
        // example, "a/b\c" becomes "a_b_c". A blank result falls back to "upload.bin", and the
        // name is cut to 255 characters.
        val bad = Regex("[\\\\/]")
        val n = name.replace(bad, "_").trim()
        return n.ifBlank { "upload.bin" }.take(255)
    }

    private fun guessMime(name: String): String? {
        // A name with no dot, or ending in a dot, has a blank extension and gives null.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isBlank()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /**
     * Accepts both an enveloped {"data": {...}} response and a bare object.
     */
    private fun dataObject(root: JSONObject): JSONObject = root.optJSONObject("data") ?: root

    /**
     * Any type other than "folder", including unknown or empty ones, maps to "files".
     */
    private fun resourceKind(resourceType: String): String =
        when (resourceType) {
            "folder" -> "folders"
            else -> "files"
        }

    private fun jsonString(o: JSONObject, key: String): String? {
        // isNull is true for both a missing key and JSON null. The literal text "null" and blank
        // strings are also turned into null, so callers only see real values.
        if (o.isNull(key)) return null
        val v = o.optString(key)
        return if (v.isNullOrBlank() || v == "null") null else v
    }

    private fun jsonIntOrNull(o: JSONObject, key: String): Int? {
        // A missing or null key gives null, but a non-numeric value still comes back as 0 from
        // optInt.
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
                // Entries are trimmed and blank ones dropped, so the list holds only real
                // compression names.
                arr.optString(i)?.trim()?.takeIf { it.isNotBlank() }?.let { compressions.add(it) }
            }
        }
        val items = mutableListOf<FileInfoBlockItem>()
        o.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Array elements that are not objects are skipped rather than failing the parse.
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

}
