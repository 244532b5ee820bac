/*
 * Keeps resumable upload sessions in a local SQLite table, one row per session id, with the
 * session's file list stored as a JSON array in one text column. Callers create a session, move
 * its status between active, paused and a finishing status, and advance current_index as files are
 * processed. Per-file changes (status, upload id) read the row through get, decode the array with
 * parseItems, replace one element and write the whole array back through itemsToJson.
 * getActiveOrPaused finds the unfinished session to resume, and the companion hands out one shared
 * instance.
 */
package ru.zenrovia.clouddrive.transfer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion get; passing the
 * application context keeps the shared helper from holding an Activity.
 */
class UploadSessionDb private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    data class Item(
        val uri: String,
        val name: String,
        val folderId: Int?,
        val sizeBytes: Long,
        val status: String,
        val uploadId: String? = null,
    )

    /**
     * itemsJson holds the raw stored text; decode it with parseItems rather than reading it
     * directly.
     */
    data class Session(
        val id: String,
        val status: String,
        val pauseReason: String?,
        val rootLabel: String,
        val currentIndex: Int,
        val totalItems: Int,
        val itemsJson: String,
        val updatedAt: Long,
    )

    /**
     * Status is free text with no check constraint, so any string passed to finish is stored as
     * given.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE upload_session (
              id TEXT PRIMARY KEY NOT NULL,
              status TEXT NOT NULL,
              pause_reason TEXT,
              root_label TEXT NOT NULL,
              current_index INTEGER NOT NULL DEFAULT 0,
              total_items INTEGER NOT NULL DEFAULT 0,
              items_json TEXT NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Any version change drops the table, so every stored session is lost rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS upload_session")
        onCreate(db)
    }

    /**
     * INSERT OR REPLACE means reusing an existing id overwrites that row, resetting it to active
     * with index 0. The returned Session is built from the same values, not read back.
     */
    fun createSession(id: String, rootLabel: String, items: List<Item>): Session {
        val now = System.currentTimeMillis()
        val itemsJson = itemsToJson(items)
        writableDatabase.execSQL(
            """
            INSERT OR REPLACE INTO upload_session
            (id, status, pause_reason, root_label, current_index, total_items, items_json, updated_at)
            VALUES (?, 'active', NULL, ?, 0, ?, ?, ?)
            """.trimIndent(),
            arrayOf(id, rootLabel, items.size, itemsJson, now),
        )
        return Session(
            id = id,
            status = "active",
            pauseReason = null,
            rootLabel = rootLabel,
            currentIndex = 0,
            totalItems = items.size,
            itemsJson = itemsJson,
            updatedAt = now,
        )
    }

    /**
     * Saving currentIndex here gives the position to continue from; resume leaves it unchanged. An
     * unknown id updates no row and raises no error.
     */
    fun pause(id: String, reason: String, currentIndex: Int) {
        writableDatabase.execSQL(
            """
            UPDATE upload_session
            SET status = 'paused', pause_reason = ?, current_index = ?, updated_at = ?
            WHERE id = ?
            """.trimIndent(),
            arrayOf(reason, currentIndex, System.currentTimeMillis(), id),
        )
    }

    fun resume(id: String) {
        writableDatabase.execSQL(
            """
            UPDATE upload_session
            SET status = 'active', pause_reason = NULL, updated_at = ?
            WHERE id = ?
            """.trimIndent(),
            arrayOf(System.currentTimeMillis(), id),
        )
    }

    fun setCurrentIndex(id: String, index: Int) {
        writableDatabase.execSQL(
            "UPDATE upload_session SET current_index = ?, updated_at = ? WHERE id = ?",
            arrayOf(index, System.currentTimeMillis(), id),
        )
    }

    /**
     * Missing sessions and out-of-range indexes return without writing; with three items, index 3
     * fails the indices check. A successful write also moves current_index to this item.
     */
    fun markItemStatus(id: String, index: Int, status: String) {
        val existing = get(id) ?: return
        val items = parseItems(existing.itemsJson).toMutableList()
        if (index !in items.indices) return
        items[index] = items[index].copy(status = status)
        writableDatabase.execSQL(
            "UPDATE upload_session SET items_json = ?, current_index = ?, updated_at = ? WHERE id = ?",
            arrayOf(itemsToJson(items), index, System.currentTimeMillis(), id),
        )
    }

    /**
     * Same read-modify-write as markItemStatus, but current_index is left as it is.
     */
    fun setItemUploadId(id: String, index: Int, uploadId: String?) {
        val existing = get(id) ?: return
        val items = parseItems(existing.itemsJson).toMutableList()
        if (index !in items.indices) return
        items[index] = items[index].copy(uploadId = uploadId)
        writableDatabase.execSQL(
            "UPDATE upload_session SET items_json = ?, updated_at = ? WHERE id = ?",
            arrayOf(itemsToJson(items), System.currentTimeMillis(), id),
        )
    }

    /**
     * Returns null when the session is missing, the index is out of range, or the item has no
     * upload id.
     */
    fun getItemUploadId(id: String, index: Int): String? {
        val existing = get(id) ?: return null
        return parseItems(existing.itemsJson).getOrNull(index)?.uploadId
    }

    /**
     * Any status other than active or paused takes the session out of getActiveOrPaused.
     */
    fun finish(id: String, status: String = "done") {
        writableDatabase.execSQL(
            """
            UPDATE upload_session
            SET status = ?, pause_reason = NULL, updated_at = ?
            WHERE id = ?
            """.trimIndent(),
            arrayOf(status, System.currentTimeMillis(), id),
        )
    }

    /**
     * The cursor is read by position, so the SELECT column order must match the indexes 0 to 7
     * below.
     */
    fun get(id: String): Session? {
        readableDatabase.rawQuery(
            """
            SELECT id, status, pause_reason, root_label, current_index, total_items, items_json, updated_at
            FROM upload_session WHERE id = ?
            """.trimIndent(),
            arrayOf(id),
        ).use { c ->
            if (!c.moveToFirst()) return null
            return Session(
                id = c.getString(0),
                status = c.getString(1),
                pauseReason = c.getString(2),
                rootLabel = c.getString(3),
                currentIndex = c.getInt(4),
                totalItems = c.getInt(5),
                itemsJson = c.getString(6),
                updatedAt = c.getLong(7),
            )
        }
    }

    /**
     * With several unfinished sessions, only the most recently updated one is returned.
     */
    fun getActiveOrPaused(): Session? {
        readableDatabase.rawQuery(
            """
            SELECT id, status, pause_reason, root_label, current_index, total_items, items_json, updated_at
            FROM upload_session
            WHERE status IN ('active', 'paused')
            ORDER BY updated_at DESC
            LIMIT 1
            """.trimIndent(),
            null,
        ).use { c ->
            if (!c.moveToFirst()) return null
            return Session(
                id = c.getString(0),
                status = c.getString(1),
                pauseReason = c.getString(2),
                rootLabel = c.getString(3),
                currentIndex = c.getInt(4),
                totalItems = c.getInt(5),
                itemsJson = c.getString(6),
                updatedAt = c.getLong(7),
            )
        }
    }

    /**
     * Text that is not a JSON array gives an empty list, and entries that are not objects are
     * skipped, so positions can shift against total_items. A missing status reads as pending.
     */
    fun parseItems(json: String): List<Item> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                Item(
                    uri = o.optString("uri"),
                    name = o.optString("name"),
                    folderId = if (o.has("folder_id") && !o.isNull("folder_id")) o.optInt("folder_id") else null,
                    sizeBytes = o.optLong("size_bytes", 0L),
                    status = o.optString("status", "pending"),
                    uploadId = if (o.has("upload_id") && !o.isNull("upload_id")) {
                        // A blank upload id is read back as null, the same as a JSON null.
                        o.optString("upload_id").takeIf { it.isNotBlank() }
                    } else {
                        null
                    },
                ),
            )
        }
        return out
    }

    /**
     * org.json drops a key whose value is null, so a null folderId leaves folder_id out;
     * parseItems reads the missing key as null. uploadId is written as JSONObject.NULL, which
     * keeps the key present.
     */
    private fun itemsToJson(items: List<Item>): String {
        val arr = JSONArray()
        for (item in items) {
            arr.put(
                JSONObject()
                    .put("uri", item.uri)
                    .put("name", item.name)
                    .put("folder_id", item.folderId)
                    .put("size_bytes", item.sizeBytes)
                    .put("status", item.status)
                    .put("upload_id", item.uploadId ?: JSONObject.NULL),
            )
        }
        return arr.toString()
    }

    companion object {
        private const val DB_NAME = "upload_sessions.db"
        private const val DB_VERSION = 1

        /**
         * Volatile makes an instance set by one thread visible to the unsynchronized first check
         * in other threads.
         */
        @Volatile
        private var instance: UploadSessionDb? = null

        fun get(context: Context): UploadSessionDb =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building two helpers.
                instance ?: UploadSessionDb(context).also { instance = it }
            }
    }
}
